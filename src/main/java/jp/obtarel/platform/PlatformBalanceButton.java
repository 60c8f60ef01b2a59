/*
 * Wraps an ImageButton and passes clickability, layout parameters and visibility to it unchanged;
 * update does nothing. Button is public and unchecked, so these calls act on whatever button it
 * holds at the time.
 */
package jp.obtarel.platform;

import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * The class representing a balance button.
 */
public final class PlatformBalanceButton
{
    /**
     * Update balance button manually.
     */
    public void update() {
        // Not implemented
    }

    public  ImageButton Button;

    public PlatformBalanceButton(ImageButton button) {
        Button = button;
    }

    public void setClickable(boolean clickable) {
        Button.setClickable(clickable);
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        Button.setLayoutParams(params);
    }

    public void setVisibility(int visibility) {
        Button.setVisibility(visibility);
    }

};
