package com.obtarel.west.lcd.sdk.internal.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK.EventHandler;
import com.obtarel.west.lcd.sdk.LCDSDK.SDKWebViewProcess;
import com.obtarel.west.lcd.sdk.internal.errors.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.user.SdkUser;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager.WebViewCallback;
import com.obtarel.west.lcd.sdk.internal.web.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LCD session: its tokens (kept in SharedPreferences), the user it belongs to (filled into
 * SdkUser) and how it is created or refreshed. Without a session the CREATE_SESSION web view makes
 * one (its page saves it through lcd://saveSessionResponse); with one it is refreshed by REST.
 */
public class Credentials {

    private static final String TAG = "Credentials";
    private static final String PREFS_NAME = "LCDSDK.Credentials";
    private static final String SESSION_PATH = "/session";

    public enum LifecycleEvent {
        START,
        RESUME,
        PAUSE,
        UPDATE
    }

    private static SharedPreferences prefs;
    private static String accessToken;
    private static String authToken;
    /**
     * Counts the reports given to the EventHandler, so a refresh whose 401 already made a new
     * session through the web view does not report it twice.
     */
    private static int reports = 0;

    /**
     * Loads the stored session, if any, and fills SdkUser with its user.
     */
    public static synchronized void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        accessToken = prefs.getString("accessToken", null);
        authToken = prefs.getString("authToken", null);
        String user = prefs.getString("user", null);
        if (user != null) {
            try {
                fillUser(new JSONObject(user));
            } catch (JSONException e) {
                Logger.error(TAG, "Stored user is broken, dropping the session: " + e.getMessage());
                clear();
            }
        }
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Takes the session fields a session response carries ("accessToken", "authToken", "user",
     * "publishedAppVersion") and stores them; absent fields keep their values.
     */
    public static synchronized void update(JSONObject data) throws JSONException {
        if (data == null) {
            return;
        }
        if (data.has("user")) {
            fillUser(data.getJSONObject("user"));
        }
        if (data.has("accessToken")) {
            accessToken = data.getString("accessToken");
        }
        if (data.has("authToken")) {
            authToken = data.getString("authToken");
        }
        if (data.has("publishedAppVersion")) {
            Capabilities.setPublishedAppVersion(data.getString("publishedAppVersion"));
        }
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("accessToken", accessToken);
            edit.putString("authToken", authToken);
            if (data.has("user")) {
                edit.putString("user", data.getJSONObject("user").toString());
            }
            edit.commit();
        }
    }

    private static void fillUser(JSONObject user) throws JSONException {
        SdkUser sdkUser = SdkUser.getInstance();
        sdkUser.setUserId(user.getLong("userId"));
        sdkUser.setCountry(user.optString("country", null));
        sdkUser.setRegion(user.optString("region", null));
        sdkUser.setCity(user.optString("city", null));
        sdkUser.setDeveloper(user.optBoolean("developer", false));
        JSONObject store = user.optJSONObject("storeAccount");
        if (store != null) {
            sdkUser.setStoreAccount(new SdkUser.StoreAccountImpl(
                    SdkUser.parseStoreType(store.optString("storeType", null)),
                    store.optString("accountId", null),
                    store.optString("accountName", null),
                    store.optString("accountToken", null)));
        }
        Capabilities.setUserId(sdkUser.getUserId());
    }

    private static synchronized void clear() {
        accessToken = null;
        authToken = null;
        if (prefs != null) {
            prefs.edit().remove("accessToken").remove("authToken").remove("user").commit();
        }
    }

    /**
     * Brings the session up to date on START, RESUME and UPDATE. Nothing is done while paused, nor
     * while an SDK web view is running (that flow ends with its own session).
     */
    public static void notifyLifecycle(Activity activity, LifecycleEvent event, WebViewCallback callback) {
        Logger.debug(TAG, "notifyLifecycle: " + event);
        if (event == LifecycleEvent.PAUSE) {
            return;
        }
        if (LcdWebViewManager.getInstance().getWebViewProcess() != SDKWebViewProcess.FINISHED) {
            Logger.info(TAG, "SDK web view is running, session request skipped");
            return;
        }
        requestSession(activity, event, callback);
    }

    /**
     * START (and any event without a session) makes a new session through the CREATE_SESSION web
     * view; otherwise the session is refreshed by REST. The EventHandler hears of each update
     * (onSessionUpdate), then the callback, which may be null; a failure goes to the callback, and
     * to the EventHandler (onSessionError) only when there is none.
     */
    public static void requestSession(Activity activity, LifecycleEvent event, final WebViewCallback callback) {
        final int reportsBefore = reports;
        if (event == LifecycleEvent.START || accessToken == null) {
            clear();
            LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.CREATE_SESSION, null,
                    new WebViewCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            if (accessToken == null) {
                                onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, 401, "No session was saved"));
                                return;
                            }
                            reportUpdate();
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onFailure(LCDError error) {
                            if (callback != null) {
                                callback.onFailure(error);
                            } else {
                                reportError(error);
                            }
                        }
                    });
            return;
        }
        WebRequest.execute(activity, WebRequest.HttpMethod.GET, SESSION_PATH, null, null, new WebViewCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    update(result);
                } catch (JSONException e) {
                    onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                    return;
                }
                if (reports == reportsBefore) {
                    reportUpdate();
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(LCDError error) {
                if (callback != null) {
                    callback.onFailure(error);
                } else if (reports == reportsBefore) {
                    reportError(error);
                }
            }
        });
    }

    private static void reportUpdate() {
        reports++;
        EventHandler handler = LcdWebViewManager.getInstance().getEventHandler();
        if (handler != null) {
            handler.onSessionUpdate(accessToken, SdkUser.getInstance());
        }
    }

    private static void reportError(LCDError error) {
        reports++;
        Logger.warn(TAG, "Session error: " + error.getErrorMessage());
        EventHandler handler = LcdWebViewManager.getInstance().getEventHandler();
        if (handler != null) {
            handler.onSessionError(error);
        }
    }
}
