package jp.obtarel.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.user.SocialAccount;
import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.user.User;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.PersistentCookie;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge from the app to the platform SDK. This build runs on the LCD SDK: its session gives
 * the access token and user id that the game server gets (simple login system).
 */
public class PlatformProxy
{
    private static final String TAG = "PlatformProxy";

    private static final String PREFERENCES_NAME = "platform";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_REMOTE_NOTIFICATIONS_ENABLED = "remoteNotificationsEnabled";
    private static final String COOKIE_LANGUAGE = "ci_applanguage";

    /**
     * The request code of the Messenger invitation the LCD SDK starts on the host activity.
     */
    private static final int LCD_INVITATION_REQUEST_CODE = 10310;

    private static boolean initialized = false;
    private static boolean resumed = false;
    private static PlatformEventHandler eventHandler;
    private static PlatformSuccessCallback platformProxyListener;
    private static final List<PlatformNotificationCenterCallback> userLogoutObservers = new ArrayList<PlatformNotificationCenterCallback>();

    //------------------------------------------------------------------
    // Platform kind
    //------------------------------------------------------------------
    public static boolean isLCD() {
        return true;
    }

    public static boolean isJP() {
        return false;
    }

    public static boolean isJP_IGR() {
        return false;
    }

    /**
     * The game server gets the platform's access token and user id.
     */
    public static boolean isSimpleLoginSystem() {
        return true;
    }

    //------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------
    /**
     * The LCD SDK is plain Java, so there is no native library to load.
     */
    public static void loadLibrary() {
        Log.d(TAG, "loadLibrary: no native library on this platform");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    /**
     * The LCD SDK reads its settings (sandbox, app version) from assets/lcd.json, so the arguments
     * are only checked against it. The SDK is set up with the event handler if it is not yet.
     */
    public static void platformInitialize(Dot dot, int region, ServerType type, String appVersion, String appId,
                                          String consumerKey, String consumerSecret, boolean debug) {
        Log.i(TAG, "platformInitialize: region=" + region + ", serverType=" + type + ", appVersion=" + appVersion + ", appId=" + appId);
        initSdk(dot);
        if ((type == ServerType.SERVERTYPE_SANDBOX) != LCDSDK.isSandbox()) {
            Log.w(TAG, "platformInitialize: " + type + " differs from the LCD setting (sandbox=" + LCDSDK.isSandbox() + ")");
        }
    }

    /**
     * Sets up the LCD SDK with the event handler, then resumes it. The session arrives through
     * PlatformEventHandler.
     */
    public static void start(final Dot dot) {
        initSdk(dot);
        // LCDSDK.init runs on the UI thread, so the resume is queued behind it.
        dot.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resume(dot);
            }
        });
    }

    public static void retryStart(Dot dot) {
        Log.i(TAG, "retryStart");
        start(dot);
    }

    public static void pause(Dot dot) {
        // LCDSDK.pause needs the timer of a preceding resume.
        if (resumed) {
            resumed = false;
            LCDSDK.pause(dot);
        }
    }

    public static void resume(Dot dot) {
        LCDSDK.resume(dot);
        // LCDSDK.resume does nothing until the SDK exists, and the current user exists with it.
        resumed = LCDSDK.getCurrentUser() != null;
    }

    /**
     * The LCD SDK has no stop; pause already stopped its polling.
     */
    public static void stop(Dot dot) {
        Log.d(TAG, "stop");
    }

    /**
     * The LCD SDK has no restart; the following resume refreshes the session.
     */
    public static void restart(Dot dot) {
        Log.d(TAG, "restart");
    }

    /**
     * Closes an LCD dialog still shown over the activity and forgets the login listener.
     */
    public static void destroy(Dot dot) {
        Log.d(TAG, "destroy");
        if (LCDSDK.getCurrentUser() != null) {
            LcdWebViewManager.getInstance().dismissDialog();
        }
        platformProxyListener = null;
    }

    private static void initSdk(Dot dot) {
        if (eventHandler == null) {
            eventHandler = new PlatformEventHandler(dot);
        }
        LCDSDK.init(dot, eventHandler);
    }

    //------------------------------------------------------------------
    // Login
    //------------------------------------------------------------------
    public static void setPlatformProxyListener(Dot dot, PlatformSuccessCallback listener) {
        platformProxyListener = listener;
    }

    /**
     * When the LCD session no longer belongs to the logged-in user (it ended or the user changed),
     * the platform has ended the session by itself and the logout observers are told.
     */
    public static void checkLoginStatus() {
        PlatformUser sessionUser = eventHandler != null ? eventHandler.getPlatformUser() : null;
        if (sessionUser == null) {
            Log.d(TAG, "checkLoginStatus: not logged in");
            return;
        }
        User user = LCDSDK.getCurrentUser();
        if (LCDSDK.getAccessToken() == null || user == null || !sessionUser.getId().equals(String.valueOf(user.getUserId()))) {
            Log.i(TAG, "checkLoginStatus: the platform session has ended");
            eventHandler.forgetUser();
            for (PlatformNotificationCenterCallback observer : new ArrayList<PlatformNotificationCenterCallback>(userLogoutObservers)) {
                observer.onNotificationReceived();
            }
        }
    }

    /**
     * Succeeds at once with a session; without one the LCD session web view is opened. A user
     * cancel there ends in onCancel, any other failure in onError.
     */
    public static void platformLogin(Dot dot, PlatformSuccessCallback callback) {
        final PlatformSuccessCallback cb = callback != null ? callback : platformProxyListener;
        if (LCDSDK.getCurrentUser() == null) {
            cb.onError(new PlatformError("The platform is not initialized"));
            return;
        }
        if (LCDSDK.getAccessToken() != null) {
            cb.onSuccess();
            return;
        }
        Credentials.requestSession(dot, Credentials.LifecycleEvent.START, new LcdWebViewManager.WebViewCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                cb.onSuccess();
            }

            @Override
            public void onFailure(LCDError error) {
                deliverError(error, cb);
            }
        });
    }

    /**
     * The LCD session belongs to the device and has no logout, so only the game's login ends.
     */
    public static void platformLogout(Dot dot, PlatformSuccessCallback callback) {
        if (!initialized) {
            callback.onError(new PlatformError("The platform is not initialized"));
            return;
        }
        callback.onSuccess();
    }

    public static void addObserver_AuthNotifications_UserLogout(PlatformNotificationCenterCallback callback) {
        userLogoutObservers.add(callback);
    }

    /**
     * The token of the accepted session, or the LCD SDK's own token while none is accepted (before the
     * first update, or after the platform's session ended).
     */
    public static String getSessionAccessToken() {
        if (eventHandler != null && eventHandler.getAccessToken() != null) {
            return eventHandler.getAccessToken();
        }
        return LCDSDK.getAccessToken();
    }

    public static PlatformUser getSessionPlatformUser() {
        if (eventHandler != null && eventHandler.getPlatformUser() != null) {
            return eventHandler.getPlatformUser();
        }
        User user = LCDSDK.getCurrentUser();
        if (user != null && user.getUserId() != 0) {
            return new PlatformUser(user);
        }
        return null;
    }

    public static void getCurrentUser(PlatformSuccessCallback callback) {
        PlatformUser user = getSessionPlatformUser();
        if (user == null) {
            callback.onError(new PlatformError("No user is logged in to the platform"));
            return;
        }
        callback.onSuccess(user);
    }

    /**
     * Sets the language cookie, which the HTTP client copies with the session.
     */
    public static void setCookiesForPlatform(Dot dot) {
        PersistentCookie.setCookie(COOKIE_LANGUAGE, getLanguageSetting(dot));
    }

    //------------------------------------------------------------------
    // Accounts
    //------------------------------------------------------------------
    public static void linkAccount(Dot dot, final PlatformSuccessCallback callback) {
        User user = currentUser(callback);
        if (user == null) {
            return;
        }
        user.linkAccount(dot, new User.LinkAccountCallback() {
            @Override
            public void onComplete(LCDError error) {
                if (error != null) {
                    callback.onError(new PlatformError(error));
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Upgrading a guest user means linking it with a social account.
     */
    public static void userUpgrade(Dot dot, PlatformSuccessCallback callback) {
        linkAccount(dot, callback);
    }

    public static void loadAccount(Dot dot, final PlatformSuccessCallback callback) {
        User user = currentUser(callback);
        if (user == null) {
            return;
        }
        user.loadAccount(dot, new User.LoadAccountCallback() {
            @Override
            public void onComplete(long newUserId, long oldUserId, LCDError error) {
                deliverUserIds(newUserId, oldUserId, error, callback);
            }
        });
    }

    public static void delinkAccount(Dot dot, final PlatformSuccessCallback callback) {
        User user = currentUser(callback);
        if (user == null) {
            return;
        }
        user.delinkAccount(dot, new User.DelinkAccountCallback() {
            @Override
            public void onComplete(long newUserId, long oldUserId, LCDError error) {
                deliverUserIds(newUserId, oldUserId, error, callback);
            }
        });
    }

    public static void undelinkAccount(Dot dot, final PlatformSuccessCallback callback) {
        User user = currentUser(callback);
        if (user == null) {
            return;
        }
        user.unDelinkAccount(dot, new User.DelinkAccountCallback() {
            @Override
            public void onComplete(long newUserId, long oldUserId, LCDError error) {
                deliverUserIds(newUserId, oldUserId, error, callback);
            }
        });
    }

    /**
     * The Facebook app id is the string resource "facebook_app_id".
     */
    public static void getFacebookToken(Dot dot, PlatformSuccessCallback callback) {
        int resId = dot.getResources().getIdentifier("facebook_app_id", "string", dot.getPackageName());
        if (resId == 0) {
            callback.onError(new PlatformError("The Facebook app id is not set"));
            return;
        }
        SocialAccount.getFacebookToken(dot, dot.getString(resId), socialTokenCallback(callback));
    }

    public static void getGoogleAccount(Dot dot, PlatformSuccessCallback callback) {
        SocialAccount.getGoogleAccount(dot, socialTokenCallback(callback));
    }

    /**
     * The result ({"socialAccessToken":...}) goes to onSuccess(String); no result or one without
     * a token (an "error", or none when the Facebook app is absent) goes to onError.
     */
    private static SocialAccount.ISocialTokenCallback socialTokenCallback(final PlatformSuccessCallback callback) {
        return new SocialAccount.ISocialTokenCallback() {
            @Override
            public void onComplete(String result) {
                if (result == null) {
                    callback.onError(new PlatformError("Couldn't get the social account"));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.has("socialAccessToken")) {
                        callback.onError(new PlatformError(json.optString("error", "Couldn't get the social account")));
                        return;
                    }
                } catch (JSONException e) {
                    callback.onError(new PlatformError(e.getMessage()));
                    return;
                }
                callback.onSuccess(result);
            }
        };
    }

    /**
     * Opens the LCD invitation UI. The LCD SDK does not report who was invited, so only the
     * dismissal (after an error, if any) is told.
     */
    public static void openPlayerInviter(String message, String imageUrl, final PlatformSuccessCallback callback) {
        User user = currentUser(callback);
        if (user == null) {
            return;
        }
        Log.d(TAG, "openPlayerInviter: " + message + ", " + imageUrl);
        user.openInvitationUI(Dot.getAppController(), new User.OpenInvitationUICallback() {
            @Override
            public void onComplete(LCDError error) {
                if (error != null) {
                    callback.onError(new PlatformError(error));
                }
                callback.onDismiss();
            }
        });
    }

    public static void sendAdCustomEvent(String eventID, final PlatformSuccessCallback callback) {
        LCDSDK.reportEvent("ad", eventID, null, null, null, new LCDSDK.ReportEventCallback() {
            @Override
            public void onComplete(LCDError error) {
                if (error != null) {
                    callback.onError(new PlatformError(error));
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    //------------------------------------------------------------------
    // Purchases
    //------------------------------------------------------------------
    /**
     * Opens the LCD purchase web view for the sku. Its result carries the wallet's balance and
     * currency.
     */
    public static void buyVCBundle(Dot dot, String sku, final PlatformSuccessCallback callback) {
        loadWebView(dot, LcdWebViewManager.WebViewAction.PURCHASE, "sku", sku, callback, new LcdWebViewManager.WebViewCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject wallet = result == null ? new JSONObject() : (result.has("wallet") ? result.optJSONObject("wallet") : result);
                callback.onSuccess(wallet.optInt("balance"), wallet.optString("currency"));
            }

            @Override
            public void onFailure(LCDError error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    public static void recoverPurchased(Dot dot, final PlatformSuccessCallback callback) {
        loadWebView(dot, LcdWebViewManager.WebViewAction.RECOVER_PURCHASED, null, null, callback, new LcdWebViewManager.WebViewCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(result == null ? 0 : result.optInt("balance"));
            }

            @Override
            public void onFailure(LCDError error) {
                callback.onError(new PlatformError(error));
            }
        });
    }

    /**
     * Pays the game server's transaction in the LCD purchase web view. A user cancel ends in
     * onCancel.
     */
    public static void continueTransaction(Dot dot, final String transactionId, final PlatformSuccessCallback callback) {
        loadWebView(dot, LcdWebViewManager.WebViewAction.PURCHASE, "transactionId", transactionId, callback, new LcdWebViewManager.WebViewCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(new PlatformTransaction(result == null ? transactionId : result.optString("transactionId", transactionId)));
            }

            @Override
            public void onFailure(LCDError error) {
                deliverError(error, callback);
            }
        });
    }

    /**
     * The LCD purchase ends with its web view, so the platform holds nothing to cancel.
     */
    public static void cancelTransaction(String transactionId, PlatformSuccessCallback callback) {
        Log.i(TAG, "cancelTransaction: " + transactionId);
        callback.onSuccess(new PlatformTransaction(transactionId));
    }

    private static void loadWebView(Dot dot, LcdWebViewManager.WebViewAction action, String key, String value,
                                    PlatformSuccessCallback callback, LcdWebViewManager.WebViewCallback webViewCallback) {
        if (currentUser(callback) == null) {
            return;
        }
        JSONObject params = null;
        if (key != null) {
            try {
                params = new JSONObject().put(key, value);
            } catch (JSONException e) {
                callback.onError(new PlatformError(e.getMessage()));
                return;
            }
        }
        LcdWebViewManager.getInstance().loadWebView(dot, action, params, webViewCallback);
    }

    //------------------------------------------------------------------
    // SDK information
    //------------------------------------------------------------------
    public static String getSdkVersion() {
        return LCDSDK.getSDKVersion();
    }

    public static String getMarketCode() {
        return getStoreType();
    }

    /**
     * The store of the user's store account, or the store the LCD SDK is set to.
     */
    public static String getStoreType() {
        User user = LCDSDK.getCurrentUser();
        StoreAccount.StoreType type = (user != null && user.getStoreAccount() != null) ? user.getStoreAccount().getStoreType() : Capabilities.getStoreType();
        return type == null ? "" : type.name();
    }

    /**
     * Takes the results that belong to the platform: the LCD invitation started on the activity.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LCD_INVITATION_REQUEST_CODE) {
            Log.i(TAG, "handleActivityResult: invitation result " + resultCode);
            return true;
        }
        return false;
    }

    //------------------------------------------------------------------
    // Android only
    //------------------------------------------------------------------
    public static void launchMailer(Dot dot, String title, String mailContent, String recipient) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (recipient == null ? "" : recipient)));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, mailContent);
        try {
            dot.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launchMailer: no mail application");
        }
    }

    /**
     * The stored language, or the device's language.
     */
    public static String getLanguageSetting(Context context) {
        return preferences(context).getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguageSetting(Context context, String language) {
        preferences(context).edit().putString(KEY_LANGUAGE, language).commit();
        PersistentCookie.setCookie(COOKIE_LANGUAGE, language);
    }

    public static void getRemoteNotificationsEnabled(PlatformSuccessCallback callback) {
        Context context = Dot.getAppController();
        if (context == null) {
            callback.onError(new PlatformError("No activity"));
            return;
        }
        callback.onSuccess(preferences(context).getBoolean(KEY_REMOTE_NOTIFICATIONS_ENABLED, true));
    }

    /**
     * Stores the flag and subscribes to (or leaves) the FCM topic named by the default
     * notification channel id.
     */
    public static void setRemoteNotificationsEnabled(boolean enabled, PlatformSuccessCallback callback) {
        Context context = Dot.getAppController();
        if (context == null) {
            callback.onError(new PlatformError("No activity"));
            return;
        }
        preferences(context).edit().putBoolean(KEY_REMOTE_NOTIFICATIONS_ENABLED, enabled).commit();
        String topic = context.getString(context.getResources().getIdentifier("default_notification_channel_id", "string", context.getPackageName()));
        if (enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        callback.onSuccess();
    }

    /**
     * LCD remote messages reach PlatformEventHandler, which start sets up, so the activity is
     * ready for them as soon as it exists.
     */
    public static boolean setRemoteNotificationListener(Dot dot) {
        return dot != null;
    }

    /**
     * The drawable "custom_bg_boarder" behind the game frame, or 0 when the app has none.
     */
    public static int customBgBoarderId() {
        Dot dot = Dot.getAppController();
        if (dot == null) {
            return 0;
        }
        return dot.getResources().getIdentifier("custom_bg_boarder", "drawable", dot.getPackageName());
    }

    //------------------------------------------------------------------
    // No counterpart in the LCD SDK
    //------------------------------------------------------------------
    public static void easyLoginInput(String nickname, String birthday, int gender, PlatformSuccessCallback callback) {
        notAvailable("easy login", callback);
    }

    public static void getBalance(Dot dot, PlatformSuccessCallback callback) {
        notAvailable("balance", callback);
    }

    public static void getVCBundles(Dot dot, PlatformSuccessCallback callback) {
        notAvailable("VC bundle list", callback);
    }

    public static void showAdIconListView(Dot dot, int frameId, String position, PlatformSuccessCallback callback) {
        notAvailable("ad icon list", callback);
    }

    public static void hideAdIconListView(Dot dot) {
        notAvailable("ad icon list", null);
    }

    public static void showAdPopupDialog(Dot dot, int frameId, PlatformSuccessCallback callback) {
        notAvailable("ad popup", callback);
    }

    public static void showAdOfferwall(Dot dot, int frameId, String title, String networkError, String defaultError,
                                       PlatformSuccessCallback callback) {
        notAvailable("ad offerwall", callback);
    }

    public static void showCommunity(Dot dot, PlatformSuccessCallback callback) {
        notAvailable("community", callback);
    }

    public static void openUserProfile(Dot dot, String userId, PlatformSuccessCallback callback) {
        notAvailable("user profile", callback);
    }

    public static void platformContact() {
        notAvailable("contact", null);
    }

    public static void platformLegal() {
        notAvailable("legal", null);
    }

    public static void setPlatformDashboardListener(PlatformDashboardListener listener, PlatformSuccessCallback callback) {
        notAvailable("dashboard", callback);
    }

    public static void resetPlatformDashboardListener() {
        notAvailable("dashboard", null);
    }

    //------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------
    private static void notAvailable(String feature, PlatformSuccessCallback callback) {
        String message = feature + " is not available on this platform";
        if (callback != null) {
            callback.onError(new PlatformError(message));
        } else {
            Log.w(TAG, message);
        }
    }

    /**
     * The LCD user, or null after telling the callback that the platform is not initialized.
     */
    private static User currentUser(PlatformSuccessCallback callback) {
        User user = LCDSDK.getCurrentUser();
        if (user == null) {
            callback.onError(new PlatformError("The platform is not initialized"));
        }
        return user;
    }

    private static void deliverError(LCDError error, PlatformSuccessCallback callback) {
        if (error.getErrorType() == LCDError.ErrorType.USER_CANCEL) {
            callback.onCancel();
        } else {
            callback.onError(new PlatformError(error));
        }
    }

    private static void deliverUserIds(long newUserId, long oldUserId, LCDError error, PlatformSuccessCallback callback) {
        if (error != null) {
            callback.onError(new PlatformError(error));
        } else {
            callback.onSuccess(newUserId, oldUserId);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
