/*
 * Bridges the Dot activity and the platform login layer: lifecycle calls are forwarded to
 * PlatformProxy, and login, logout, user-upgrade and current-user requests are started there with
 * callbacks. Results go back either to the web page, as JSON strings sent through
 * mWebViewClient.registerCallback under the page's callback id, or to DotLoginSession, which
 * finishes the login or logout. Static flags (timeout, Logined, EasyLogin, loginSuccess,
 * LoginCallbackId) are shared between the callers and the callbacks and decide which of these
 * paths is taken. Failures open modal alerts, built from string resources looked up by name, whose
 * OK button retries the login or runs a supplied action.
 */
package jp.obtarel.dot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import com.ralnevan.android.sphybrid.AppConfig;

import org.json.JSONObject;

import java.util.Locale;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformUser;

public class PlatformProxyUtil {

    private static final String TAG = "PlatformProxyUtil";

    /**
     * Handler() with no Looper argument binds to the Looper of the thread that first initializes
     * this class; the delayed splash hide and the timeout alert are posted through it.
     */
    private static final Handler handler = new Handler();

    /**
     * True while a login attempt started by tryPlatformLogin is pending and its five-minute timer
     * is armed. It is cleared by onSuccess, by onError and by the OK button of the session-timeout
     * alert; a timer that fires after it was cleared shows nothing.
     */
    private static boolean timeout = false;

    /** Counts the armed five-minute timers; only the latest one may show the alert. */
    private static int timeoutTimers;

    /**
     * Set true by the login onSuccess callback and false by an IGR cancel or clearLoginFlags.
     */
    public static boolean Logined;

    /**
     * Chooses the page loaded after a JP/LCD login that no page callback is waiting for: the start
     * page when true, the stored try-login URL otherwise. It is reset to false after that use.
     */
    public static boolean EasyLogin;

    /**
     * Latches the first non-JP/LCD login success so the splash and onLoginComplete run only once.
     * While true, onError shows no alert.
     */
    public static boolean loginSuccess;

    /**
     * A value above 0 is the id of a web page callback waiting for the login result. Each reply
     * resets it to 0, so one request gets one reply.
     */
    public static int LoginCallbackId;

    /**
     * Must be set before any callback that replies to the page runs, since every reply calls
     * registerCallback on it.
     */
    public static DotWebViewClient mWebViewClient = null;

    /**
     * Built for the Dot that registers it and reused while that Dot registers again. A new Dot
     * (a recreated activity) gets a new one, so the callbacks act on the current activity.
     */
    static PlatformSuccessCallback mPlatformProxy;

    /**
     * The Dot that mPlatformProxy was built for, compared by identity in
     * setRalnevanPlatformListener.
     */
    private static Dot mPlatformProxyDot;

    /**
     * Each lifecycle method forwards unchanged to PlatformProxy with the same Dot.
     */
    public static void start(Dot appController) {
        PlatformProxy.start(appController);
    }

    public static void pause(Dot appController) {
        PlatformProxy.pause(appController);
    }

    public static void resume(Dot appController) {
        PlatformProxy.resume(appController);
    }

    public static void stop(Dot appController) {
        PlatformProxy.stop(appController);
    }

    /**
     * Besides forwarding, restart registers the login listener again. When the same Dot restarts,
     * the existing callback object is kept.
     */
    public static void restart(Dot appController) {
        PlatformProxy.restart(appController);
        setRalnevanPlatformListener(appController);
    }

    public static void destroy(Dot appController) {
        PlatformProxy.destroy(appController);
    }

    /**
     * Puts the login state back to "not logged in, nothing pending". The timeout flag is not
     * touched, so an armed timer can still fire.
     */
    public static void clearLoginFlags() {
        LoginCallbackId = 0;
        loginSuccess = false;
        Logined = false;
        EasyLogin = false;
    }

    /**
     * Does the same as start: it only calls PlatformProxy.start.
     */
    public static void excutePlatformLogin(Dot appController) {
        PlatformProxy.start(appController);
    }

    /**
     * Builds the login callback only when none exists or the Dot changed. The listener is
     * registered with PlatformProxy on every call either way.
     */
    private static void setRalnevanPlatformListener(final Dot appController) {
        if (mPlatformProxy == null || mPlatformProxyDot != appController) {
            mPlatformProxyDot = appController;
            mPlatformProxy = new PlatformSuccessCallback() {

                @Override
                public void onSuccess() {
                    DotQualityTracking.Log.i(TAG, "platformLogin() onSuccess " + loginSuccess);
                    // Clearing timeout here keeps the five-minute timer from showing the session
                    // alert for a login that finished.
                    timeout = false;
                    Logined = true;
                    // For JP and LCD platforms a waiting page gets a LoginComplete status instead
                    // of navigation. With no waiting page the session is completed, and the
                    // EasyLogin choice is used once and then cleared.
                    if (PlatformProxy.isJP() || PlatformProxy.isLCD()) {
                        if (LoginCallbackId > 0) {
                            mWebViewClient
                                    .registerCallback(LoginCallbackId, "{\"status\":\"LoginComplete\"}");
                            LoginCallbackId = 0;
                        } else {
                            DotLoginSession.onLoginComplete(appController,
                                                            (EasyLogin ? AppConfig.getStartPageURL() : DotLoginSession
                                                                    .getTryLoginURL()));
                            EasyLogin = false;
                        }
                    } else if (!loginSuccess) {
                        loginSuccess = true;
                        // getIdentifier returns 0 when no drawable named "title" exists, which
                        // skips the splash and goes straight to onLoginComplete.
                        int resId = appController.getResources().getIdentifier("title", "drawable", appController.getPackageName());
                        if (0 < resId && null != appController.gameSplash) {
                            DotQualityTracking.Log.i(TAG, "platformLogin() gameSplash");
                            appController.gameSplash.loadBackground(resId);
                            appController.gameSplash.showProgressView();
                            appController.showGameSplash();
                            DotLoginSession.onLoginComplete(appController, DotLoginSession.getTryLoginURL());
                            // The splash is hidden and unloaded after Dot.TITLE_VIEW_TIME ms,
                            // while onLoginComplete has already been called.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DotQualityTracking.Log.i(TAG, "platformLogin() url");
                                    appController.hideAndUnloadGameSplash();
                                }
                            }, Dot.TITLE_VIEW_TIME);
                        } else {
                            DotLoginSession.onLoginComplete(appController, DotLoginSession.getTryLoginURL());
                        }
                    }
                }

                @Override
                public void onError(PlatformError error) {
                    // After a failure, the OK button of the alert calls DotLoginSession.tryLogin
                    // with the stored try-login URL. No alert is shown if a login already
                    // succeeded.
                    timeout = false;
                    if (!loginSuccess) {
                        showLoginErrorAlert(appController, DotLoginSession.getTryLoginURL());
                    }
                }

                @Override
                public void onCancel() {
                    // On IGR a cancel is reported to the waiting page, if any, and the user stays
                    // logged out. Elsewhere a modal alert forces a new login attempt.
                    if (PlatformProxy.isJP_IGR()) {
                        Logined = false;
                        if (LoginCallbackId > 0) {
                            mWebViewClient
                                    .registerCallback(LoginCallbackId, "{\"status\":\"LoginCancel\"}");
                            LoginCallbackId = 0;
                        }
                    } else {
                        showNeedLoginAlert(appController, DotLoginSession.getTryLoginURL());
                    }
                }
            };
        }
        PlatformProxy.setPlatformProxyListener(appController, mPlatformProxy);
    }

    public static void tryPlatformLogin(final Dot appController, final String url) {

        // ログイン要求から５分以上経過しても完了していない場合、セッションエラーを表示する
        if (!timeout) {
            // Only one timer is armed while timeout is true, so repeated tries inside the window
            // add none. The delay is 5 * 60 * 1000 = 300000 ms. It runs on a Handler of the
            // calling thread, which then hands the alert to the shared handler. A timer left from
            // an earlier attempt that has ended stays silent.
            timeout = true;
            final int timer = ++timeoutTimers;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (timeout && timer == timeoutTimers) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoginSessionErrorAlert(appController, url);
                            }
                        });
                    }
                }
            }, 5 * 60 * 1000);
        }

        // The listener is registered before platformLogin so the callback passed belongs to this
        // Dot. The try URL is stored before the login starts because the callbacks read it back
        // through getTryLoginURL.
        setRalnevanPlatformListener(appController);
        PlatformProxy.checkLoginStatus();
        DotLoginSession.setTryLoginURL(url);
        PlatformProxy.platformLogin(appController, mPlatformProxy);
    }

    public static void tryPlatformLogout(final Dot appController) {
        // On success DotLoginSession.didLogout finishes the logout. On error a network alert is
        // shown, and its OK button starts the logout again through DotLoginSession.tryLogout.
        PlatformProxy.platformLogout(appController, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
                DotQualityTracking.Log.i(TAG, "executeLogout success");
                DotLoginSession.didLogout(appController);
            }

            @Override
            public void onError(PlatformError error) {
                DotQualityTracking.Log.i(TAG, "executeLogout error: " + error.getDescription());
                showNetworkErrorAlert(appController, new Runnable() {
                    @Override
                    public void run() {
                        DotLoginSession.tryLogout(appController);
                    }
                });
            }
        });
    }

    /**
     * The page's callback receives {success:true} or {success:false}, formatted with %b from the
     * platform result.
     */
    public static void executeUserUpgrade(Dot appController, final int callbackId) {
        //Tracking
        DotQualityTracking.enterFunction();

        PlatformProxy.userUpgrade(appController, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
                call(true);
            }

            @Override
            public void onError(PlatformError error) {
                call(false);
            }

            private void call(boolean isSuccess) {
                String message = String.format(Locale.US, "{success:%b}", isSuccess); //$NON-NLS-1$
                mWebViewClient.registerCallback(callbackId, message);
            }
        });
    }

    public static void peopleGetCurrentUser(Dot appController, final int callbackId) {
        //Tracking
        DotQualityTracking.enterFunction();

        // Only the overload that receives a PlatformUser replies with user data; the no-argument
        // onSuccess is left empty.
        PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
            @Override
            public void onSuccess(PlatformUser platformUser) {
                // For id "123", nickname "abc" and grade 2 this sends {success:true, id:"123",
                // nickname:"abc", grade:2}. The id and nickname are quoted as JSON strings.
                String message = String.format(Locale.US, "{success:true, id:%s, nickname:%s, grade:%d}", //$NON-NLS-1$
                                               JSONObject.quote(platformUser.getId()),
                                               JSONObject.quote(platformUser.getNickname()),
                                               platformUser.getGrade());
                mWebViewClient.registerCallback(callbackId, message);
            }

            @Override
            public void onError(PlatformError error) {
                // Any error gives the page the same fixed reply, with no error details.
                String message = "{success:false}"; //$NON-NLS-1$
                mWebViewClient.registerCallback(callbackId, message);
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * A network-error alert whose OK button retries the login with the given URL.
     */
    public static void showLoginErrorAlert(final Dot appController, final String url) {
        //Tracking
        DotQualityTracking.enterFunction();
        showNetworkErrorAlert(appController, new Runnable() {
            @Override
            public void run() {
                DotLoginSession.tryLogin(appController, url);
            }
        });
    }

    private static void showNeedLoginAlert(final Dot appController, final String url) {
        //Tracking
        DotQualityTracking.enterFunction();
        // Strings are looked up by name at runtime. If a name is missing, getIdentifier returns 0
        // and getString throws Resources.NotFoundException.
        String title = appController.getResources().getString(
                appController.getResources().getIdentifier("need_login_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String okMsg = appController.getResources().getString(
                appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String message = appController.getResources().getString(
                appController.getResources().getIdentifier("need_login_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

        AlertDialog.Builder builder = null;
        // The theme follows the API level: device-default light from 14, Holo light from 11 to 13,
        // the default builder below 11. Every alert builder in this class repeats this choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(appController);
        }
        // show() throws BadTokenException when the activity's window is no longer valid; the alert
        // is then skipped and no retry happens. setCancelable(false) leaves OK as the only way to
        // close it.
        try {
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DotLoginSession.tryLogin(appController, url);
                        }
                    }).show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The title, message and theme match createNetworkErrorAlert; here the dialog is shown at once
     * and OK runs the callback.
     */
    public static void showNetworkErrorAlert(final Dot appController, final Runnable callback) {
        //Tracking
        DotQualityTracking.enterFunction();
        String title = appController.getResources().getString(
                appController.getResources().getIdentifier("network_error_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String okMsg = appController.getResources().getString(
                appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String message = appController.getResources().getString(
                appController.getResources().getIdentifier("network_error_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(appController);
        }
        try {
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callback.run();
                        }
                    }).show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * ネットワークエラーのダイアログを生成する
     *
     * @param callback OKボタン押下時のコールバック
     * @return ネットワークエラーのダイアログ
     */
    public static Dialog createNetworkErrorAlert(final Dot appController, final Runnable callback) {
        //Tracking
        DotQualityTracking.enterFunction();

        // Uses the same strings as showNetworkErrorAlert.
        String title = appController.getResources().getString(
                appController.getResources().getIdentifier("network_error_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String okMsg = appController.getResources().getString(
                appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String message = appController.getResources().getString(
                appController.getResources().getIdentifier("network_error_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(appController);
        }
        try {
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callback.run();
                        }
                    });
            // The dialog is returned unshown, so the caller chooses when to show it. Null comes
            // back only when the catch runs.
            return builder.create();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shown by the five-minute timer of tryPlatformLogin when a login is still pending.
     */
    private static void showLoginSessionErrorAlert(final Dot appController, final String url) {
        //Tracking
        DotQualityTracking.enterFunction();

        String title = appController.getResources().getString(
                appController.getResources().getIdentifier("login_to_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String okMsg = appController.getResources().getString(
                appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String message = appController.getResources().getString(
                appController.getResources().getIdentifier("login_to_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(appController);
        }

        try {
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing timeout before the retry lets the next tryPlatformLogin arm
                            // a new timer.
                            timeout = false;
                            DotLoginSession.tryLogin(appController, url);
                        }
                    }).show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built like the other alerts but from the session_to strings; OK retries the login with the
     * given URL.
     */
    public static void showGameSessionErrorAlert(final Dot appController, final String url) {
        //Tracking
        DotQualityTracking.enterFunction();
        String title = appController.getResources().getString(
                appController.getResources().getIdentifier("session_to_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String okMsg = appController.getResources().getString(
                appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String message = appController.getResources().getString(
                appController.getResources().getIdentifier("session_to_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(appController);
        }

        try {
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DotLoginSession.tryLogin(appController, url);
                        }
                    }).show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the denied_country_error strings; OK retries the login with the given URL.
     */
    public static void showCountryDeniedErrorAlert(final Dot appController, final String url) {
        //Tracking
        DotQualityTracking.enterFunction();
        String title = appController.getResources().getString(
                appController.getResources().getIdentifier("denied_country_error_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String okMsg = appController.getResources().getString(
                appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
        String message = appController.getResources().getString(
                appController.getResources().getIdentifier("denied_country_error_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(appController, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(appController);
        }
        try {
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DotLoginSession.tryLogin(appController, url);
                        }
                    }).show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a prepared message to the page; the parameters come in the reverse order of
     * registerCallback's.
     */
    public static void callCallbackWebView(String msgdata, int callback) {
        mWebViewClient.registerCallback(callback, msgdata);
    }

    public static String getSessionAccessToken() {
        return PlatformProxy.getSessionAccessToken();
    }

    /**
     * Null when the platform has no session user; otherwise that user's id.
     */
    public static String getPlatformUserId() {
        PlatformUser user = PlatformProxy.getSessionPlatformUser();
        return user != null ? user.getId() : null;
    }
 }
