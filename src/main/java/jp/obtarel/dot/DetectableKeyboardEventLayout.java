package jp.obtarel.dot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that tells its listener when the soft keyboard shows or hides: with the window
 * resized for the keyboard, the proposed height shrinks (shown) or grows back (hidden) while the
 * width stays the same.
 */
public class DetectableKeyboardEventLayout extends LinearLayout {

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    private KeyboardListener listener;

    public DetectableKeyboardEventLayout(Context context) {
        super(context);
    }

    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        // A width change is a rotation, not the keyboard.
        if (listener != null && actualHeight > 0 && getWidth() == MeasureSpec.getSize(widthMeasureSpec)) {
            if (proposedHeight < actualHeight) {
                listener.onKeyboardShown();
            } else if (proposedHeight > actualHeight) {
                listener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
