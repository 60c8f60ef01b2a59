package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.obtarel.west.lcd.sdk.internal.errors.ApiError;
import com.obtarel.west.lcd.sdk.internal.user.SdkUser;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequest;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main LCDSDK class
 */
public class LCDSDK {
    private static LCDSDK instance;
    private static String logTag = "LCDSDK";

    private boolean resumed = false;

    private Timer timer;

    /**
     * Handler for communication from LCDSDK to your game code.
     */
    public interface EventHandler {
        /**
         * Called when there's a state update, such as login/logout events, session code, or user change.
         * @param sessionCode session code used
         * @param user currently logged in user, or null
         */
        void onSessionUpdate(String sessionCode, User user);

        /**
         * Called when key SDKWebView lifecycle events occur.
         * @param state
         */
        void onSDKWebViewProcess(SDKWebViewProcess state);

        void onRemoteMessage(String messageType, String data);

        /**
         * Called in response to any unexpected errors.
         * @param errorInfo
         */
        void onSessionError(LCDError errorInfo);
    }

    public enum SDKWebViewProcess{
        /** The SDKWebView has been started. */
        STARTED,
        /** The SDKWebView has appeared on the screen and is interactive. */
        APPEARED,
        /** The SDKWebView has finished. */
        FINISHED
    }

    /**
     * Order matters: Capabilities and Credentials are set up before the web view manager receives
     * the handler.
     */
    private LCDSDK(final Activity activity, final EventHandler handler) {
        try {
            // InvalidParameterException is an IllegalArgumentException, so the catch below
            // rethrows it as IllegalStateException.
            if (handler == null || activity == null || activity.isFinishing()) {
                throw new InvalidParameterException();
            }

            Logger.info(logTag, "LCDSDK.onCreate() is called");

            // Initialize the Capabilities helper class
            Capabilities.init(activity.getApplicationContext());
            Logger.info(logTag, "Finished Capabilities.init()");

            // Initialize the Credentials
            Credentials.init(activity.getApplicationContext());
            Logger.info(logTag, "Finished Credentials.init()");

            // Initialize the SDKWebViewManager
            LcdWebViewManager.initialize(handler);
            Logger.info(logTag, "Finished SDKWebViewManager.init()");

        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("lcd.json is invalid JSON file.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // You should setup the application properly.
            throw new IllegalStateException("Application is not managed in package manager.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("SHA-1 algorithm is not supported.");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        }
    }

    /**
     * Initialize LCDSDK.
     * @param activity Activity in your game to use as the context.
     * @param handler EventHandler to use for communication from LCDSDK to your game code.
     */
    public static void init(final Activity activity, final EventHandler handler) {
        // instance is assigned only when the posted runnable runs on the UI thread. Until then
        // this check passes and the static getters still return null.
        if (instance != null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance = new LCDSDK(activity, handler);

                // If it's Unity callbacks invoke it in current thread
                if (handler instanceof UnityEventHandler) {
                    try {
                        JSONObject capabilities = new JSONObject();
                        capabilities.put("sandbox", Capabilities.isSandbox());
                        capabilities.put("staging", Capabilities.isStaging());
                        capabilities.put("debugLog", Capabilities.isDebugLog());
                        capabilities.put("fullScreen", Capabilities.isFullScreen());
                        capabilities.put("sdkVersion", Capabilities.getSdkVersion());
                        capabilities.put("appVersion", Capabilities.getAppVersion());
                        ((UnityEventHandler)handler).onCapabilitiesUpdate(capabilities);
                    } catch (JSONException e) {
                        Logger.error(logTag, e.getMessage());
                    }
                    // Runs on the UI thread right after instance is set, so resume() does not
                    // abort on a null instance.
                    resume(activity);
                }
            }
        });
    }

    /**
     * Resume LCDSDK.
     * @param activity Activity in your game to use as the context.
     */
    public static void resume(final Activity activity) {
        Logger.info(logTag, "Calling resume()");
        if (instance == null) {
            Logger.info(logTag, "Instance is null, aborting resume");
            return;
        }
        // The web view manager gets the new activity before the activity is validated below.
        if (LcdWebViewManager.getInstance() != null) {
            LcdWebViewManager.getInstance().onResume();
            LcdWebViewManager.getInstance().setActivity(activity);
        }
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }
        if(instance != null) {
            // Notify credentials
            Credentials.notifyLifecycle(activity, Credentials.LifecycleEvent.RESUME, null);

            // Schedule polling every 3 minutes
            if (instance.timer == null) {
                // The task keeps the activity passed to this resume() call until pause() cancels
                // the timer.
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Notify credentials from the timer thread (not UI thread)
                        Credentials.notifyLifecycle(activity, Credentials.LifecycleEvent.UPDATE, null);
                    }
                };
                // Using second parameter to specify that it is a daemon task, and should
                // not block the process
                instance.timer = new Timer(true);
                // First UPDATE fires 3 * 60 * 1000 = 180000 ms after resume, then every 180000 ms.
                instance.timer.schedule(timerTask, 3 * 60 * 1000L, 3 * 60 * 1000L);
            }
        }

        if (!instance.resumed) {
            instance.resumed = true;
        }
    }

    /**
     * Pause LCDSDK.
     * @param activity Activity in your game to use as the context.
     */
    public static void pause(Activity activity) {
        Logger.info(logTag, "Calling pause()");
        if (instance == null) {
            Logger.info(logTag, "Instance is null, aborting pause");
            return;
        }
        // Clearing the field lets the next resume() schedule a fresh timer, since a cancelled
        // Timer cannot be reused. There is none before the first resume() or after a pause().
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }

        // Notify credentials
        Credentials.notifyLifecycle(activity, Credentials.LifecycleEvent.PAUSE, null);
    }

    /**
     * @return access token if it exists; null otherwise
     */
    public static String getAccessToken() {
        // Returns null until init() has finished on the UI thread.
        if (instance != null) {
            return Credentials.getAccessToken();
        }
        return null;
    }

    public static User getCurrentUser() {
        if (instance != null) {
            return SdkUser.getInstance();
        }
        return null;
    }

    /**
     * @return version of this SDK
     */
    public static String getSDKVersion() {
        return Capabilities.getSdkVersion();
    }

    /**
     * @return true if using sandbox environment
     */
    public static boolean isSandbox() {
        return Capabilities.isSandbox();
    }

    public static boolean isStaging() {
        return Capabilities.isStaging();
    }

    /**
     * Helper: Report game event over to the analytics system
     * @param category grouping for this type of event
     * @param event action type for the event
     * @param timestamp milliseconds since epoch, or null to use current time
     * @param payload category-specific data that can greatly help retrieve this event out of a large dataset
     * @param playerState state data, such as game session id, match id, inventory snapshot, etc.
     */
    public static void reportEvent(String category, String event, Long timestamp,
            String payload, String playerState) {
        reportEvent(category, event, timestamp, payload, playerState, null);
    }

    /**
     * Report game event over to the analytics system
     * @param category grouping for this type of event
     * @param event action type for the event
     * @param timestamp milliseconds since epoch, or null to use current time
     * @param payload category-specific data that can greatly help retrieve this event out of a large dataset
     * @param playerState state data, such as game session id, match id, inventory snapshot, etc.
     * @param callback callback to respond to completion/error of this operation
     */
    public static void reportEvent(String category, String event, Long timestamp,
            String payload, String playerState, final ReportEventCallback callback) {
        Logger.debug(logTag, "reportEvent: eventCategory=" + category + " eventId=" + event +
            " timestamp=" + timestamp +
            " payload=" + payload +
            " playerState=" + playerState);

        JSONObject query = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // The event type goes in the query. Payload and player state are only added to the
            // body when they are non-null.
            query.put("eventType", "GAME");
            if (payload != null) {
                body.put("payload", payload);
            }
            if (playerState != null) {
                body.put("playerState", playerState);
            }
            // A null timestamp becomes the current time in epoch milliseconds.
            body.put("eventTime", timestamp == null ?
                Long.valueOf(Calendar.getInstance().getTimeInMillis()) : timestamp);
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, "reportEvent: Analytics data error: ", e);
            if (callback != null) {
                // A JSON build failure is reported as LCD_ERROR with code 500, and no request is
                // sent.
                callback.onComplete(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
            }
            return;
        }

        // The path is built by plain concatenation. For example, category "battle" and event "win"
        // give "/analytics/battle/win".
        WebRequest.execute(null, WebRequest.HttpMethod.POST, "/analytics/" + category + "/" + event, query, body,
            new LcdWebViewManager.WebViewCallback() {
                @Override
                public void onSuccess(JSONObject jobj) {
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                }
                @Override
                public void onFailure(LCDError errorInfo) {
                    Logger.warn(logTag, "Error sending analytics: error=" +
                        errorInfo.getErrorMessage());
                    // The callback receives null on success and the error on failure; it may be
                    // null in either case.
                    if (callback != null) {
                        callback.onComplete(errorInfo);
                    }
                }
            });
    }

    public interface ReportEventCallback {
        /**
         * is null ? success : failure
         */
        void onComplete(LCDError errorInfo);
    }

    /**
     * Retrieve the version of the app based on Game Configuration
     */
    public static String getCurrentAppVersion() {
        return Capabilities.getAppVersion();
    }

    public static String getPublishedAppVersion() {
        return Capabilities.getPublishedAppVersion();
    }
}
