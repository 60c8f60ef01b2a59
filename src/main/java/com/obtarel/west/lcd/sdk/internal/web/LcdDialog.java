/*
 * Shows the shared web view from LcdWebViewManager in a transparent panel dialog that fills the
 * window. The web view is first detached from any earlier parent so that it can be attached here.
 * The Back key is passed to the page's onBackKeyDown script function. Once the window is attached,
 * the page's onAttachedWebView function is called.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

public class LcdDialog extends Dialog {

    private static final String TAG = "LcdDialog";

    public LcdDialog(Activity activity) {
        super(activity, android.R.style.Theme_Panel);
        // The title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been set.
        if (Capabilities.isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        LinearLayout contentView = new LinearLayout(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        View webView = LcdWebViewManager.getInstance().getWebView();
        // A view can have only one parent. A web view still attached to an earlier dialog's layout
        // would throw on addView, so it is removed from that layout first.
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }
        contentView.addView(webView, lp);
        setContentView(contentView, lp);
        // Dialog windows otherwise wrap their content, so the window itself is sized to the screen
        // as well as the layout.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(TAG, "keyCode: " + keyCode);
        // Back does not close the dialog here. The page decides what Back does through its
        // onBackKeyDown function.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = "javascript:onBackKeyDown()";
            Logger.debug(TAG, "url: " + url);
            LcdWebViewManager.getInstance().getWebView().loadUrl(url);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The search key is consumed so that it triggers nothing else.
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // This blocks the calling thread for 200 ms before the page is notified.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String url = "javascript:onAttachedWebView()";
        Logger.debug(TAG, "url: " + url);
        LcdWebViewManager.getInstance().getWebView().loadUrl(url);
    }
}
