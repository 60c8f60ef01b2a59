package jp.obtarel.dot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The Cocos2d-x view over the game page: its surface keeps an alpha channel, so the page shows
 * through where Cocos2d-x draws nothing. The page can turn its touch handling off, and touches
 * then go to the page below.
 */
public class TranslucentGLSurfaceView extends Cocos2dxGLSurfaceView {

    private boolean isEnableTouchEvent = true;

    public TranslucentGLSurfaceView(Context context) {
        super(context);
        // RGBA8888 with a depth buffer, chosen before the renderer is set.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void setIsEnableTouchEvent(boolean isEnable) {
        isEnableTouchEvent = isEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnableTouchEvent) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
