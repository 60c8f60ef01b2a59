package jp.obtarel.platform;

import android.os.Handler;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.user.User;

import jp.obtarel.dot.Dot;

/**
 * Keeps the access token and user from the latest accepted session update, and shows a dialog on
 * session errors.
 */
public class PlatformEventHandler implements LCDSDK.EventHandler
{
    private static final String TAG = "PlatformEventHandler";

    private Dot _dot;
    /**
     * 0 means no user has been accepted yet.
     */
    private long _userId = 0;
    private String _accessToken;
    private PlatformUser _platformUser;

    PlatformEventHandler(Dot dot) {
        _dot = dot;
    }

    @Override
    public void onSessionUpdate(String accessToken, User user) {

        com.ralnevan.android.sphybrid.utils.Log.d(TAG, "onSessionUpdate");

        // ユーザーが変わった場合は次回ログインまで待機
        if (0 != _userId && user.getUserId() != _userId) {
            // _userId is reset only by forgetUser. After the first accepted user, updates for any
            // other user are ignored, and the stored token and user stay unchanged.
            return;
        }

        // update platform user
        _platformUser = new PlatformUser(user);
        _accessToken = accessToken;

        // update userId
        _userId = user.getUserId();

        // HACK: Use first callback as initialization callback
        if (!PlatformProxy.isInitialized()) {
            PlatformProxy.setInitialized(true);
        }

        // This runs on every accepted update, not only the first one.
        _dot.showSplash();
    }

    @Override
    public void onSessionError(LCDError error) {

        com.ralnevan.android.sphybrid.utils.Log.d(TAG, "onSessionError");

        // 2秒遅延させる
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            public void run() {
                _dot.showDialog(0);
            }
        };
        // The runnable is posted to the main looper, so dialog 0 is shown on the UI thread
        // whichever thread reported the error.
        handler.postDelayed(runnable, 2000);
    }

    @Override
    public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess process) {

        com.ralnevan.android.sphybrid.utils.Log.d(TAG, "onSDKWebViewProcess");
    }

    @Override
    public void onRemoteMessage(String message, String extra) {

        com.ralnevan.android.sphybrid.utils.Log.d(TAG, "onRemoteMessage");
    }

    /**
     * Ends the wait for the next login: the platform's session has ended, so the next update is
     * accepted whatever its user.
     */
    void forgetUser() {
        _userId = 0;
        _accessToken = null;
        _platformUser = null;
    }

    /**
     * Null until the first accepted session update.
     */
    public String getAccessToken() {
        return _accessToken;
    }

    public PlatformUser getPlatformUser() {
        return _platformUser;
    }


} // class PlatformEventHandler
