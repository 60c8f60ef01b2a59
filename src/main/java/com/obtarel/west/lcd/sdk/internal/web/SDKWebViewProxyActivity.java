package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

/**
 * Starts the intent the LcdWebViewManager holds (a sign-in app, the account picker...) for result
 * with the "requestCode" extra, hands the result to the manager's ActivityResultListener and
 * finishes.
 */
public class SDKWebViewProxyActivity extends Activity {

    private static final String TAG = "SDKWebViewProxyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcdWebViewManager manager = LcdWebViewManager.getInstance();
        manager.setProxyActivity(this);
        // A recreated proxy is already waiting for its result.
        if (savedInstanceState != null) {
            return;
        }
        Intent target = manager.getIntent();
        if (target == null) {
            Logger.warn(TAG, "No intent to start");
            finish();
            return;
        }
        startActivityForResult(target, getIntent().getIntExtra("requestCode", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LcdWebViewManager manager = LcdWebViewManager.getInstance();
        LcdWebViewManager.ActivityResultListener listener = manager.getActivityResultListener();
        // Cleared first, so the manager's onResume does not report this flow a second time.
        manager.setActivityResultListener(null);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }

    /**
     * @return the app's icon resource, for dialogs shown on the app's behalf
     */
    public static int getAppIcon(Activity activity) {
        return activity.getApplicationInfo().icon;
    }
}
