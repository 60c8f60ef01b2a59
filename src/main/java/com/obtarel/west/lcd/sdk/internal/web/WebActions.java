package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obtarel.west.lcd.sdk.LCDSDK.EventHandler;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.user.StoreAccount.StoreType;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of the SDK web page's lcd:// methods. Each answers through a ResponseCallback
 * with a status code and a JSON body.
 */
public class WebActions {

    private static final String TAG = "WebActions";

    /**
     * Each method here calls exactly one of these two methods, exactly once.
     */
    public interface ResponseCallback {
        void onResponse(int statusCode, JSONObject result);
        void onError(Exception e);
    }

    /**
     * Answers the device, app and SDK facts the page sends with its requests.
     */
    public static void getCapabilities(ResponseCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("sdkVersion", Capabilities.getSdkVersion());
            json.put("appVersion", Capabilities.getAppVersion());
            json.put("bundleId", Capabilities.getBundleId());
            json.put("signatureHash", Capabilities.getSignatureHash());
            json.put("sandbox", Capabilities.isSandbox());
            json.put("staging", Capabilities.isStaging());
            json.put("debugLog", Capabilities.isDebugLog());
            json.put("fullScreen", Capabilities.isFullScreen());
            json.put("developer", Capabilities.isDeveloper());
            json.put("osVersion", Capabilities.getOsVersion());
            json.put("deviceModel", Capabilities.getDeviceModel());
            json.put("deviceManufacturer", Capabilities.getDeviceManufacturer());
            json.put("deviceWidth", Capabilities.getDeviceWidth());
            json.put("deviceHeight", Capabilities.getDeviceHeight());
            json.put("carrier", Capabilities.getCarrier());
            json.put("networkType", Capabilities.getNetworkType());
            json.put("locale", Capabilities.getLocale());
            json.put("timeZoneId", Capabilities.getTimeZoneId());
            json.put("timeZoneOffset", Capabilities.getTimeZoneOffset());
            json.put("referrer", Capabilities.getReferrer());
            json.put("referrerReceivers", new JSONArray(Capabilities.getReferrerReceivers()));
            // There is no store type until setStoreType has run. When there is one, it is sent as
            // the enum constant's name, for example "GOOGLE".
            if (Capabilities.getStoreType() != null) {
                json.put("storeType", Capabilities.getStoreType().name());
            }
            // A user id exists only once Credentials has filled in a session user, which happens
            // either from storage in init or from a session response.
            if (Capabilities.hasUserId()) {
                json.put("userId", Capabilities.getUserId());
            }
            callback.onResponse(HttpURLConnection.HTTP_OK, json);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    /**
     * Records the store the page chose and the Google client and sender ids that go with it.
     */
    public static void setStoreType(Activity activity, StoreType storeType, String googleClientId,
                                    String googleSenderId, ResponseCallback callback) {
        Logger.debug(TAG, "setStoreType: " + storeType);
        Capabilities.setStoreType(storeType);
        Capabilities.setGoogleClientId(googleClientId);
        Capabilities.setGoogleSenderId(googleSenderId);
        // The three values are stored unchecked; null ids are stored as they are.
        callback.onResponse(HttpURLConnection.HTTP_OK, null);
    }

    /**
     * Answers the current session's tokens and user id (absent ones are left out).
     */
    public static void getCredentials(ResponseCallback callback) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a token that is not yet known
            // is left out instead of being sent as null.
            json.put("accessToken", Credentials.getAccessToken());
            json.put("authToken", Credentials.getAuthToken());
            if (Capabilities.hasUserId()) {
                json.put("userId", Capabilities.getUserId());
            }
            callback.onResponse(HttpURLConnection.HTTP_OK, json);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    /**
     * Stores the session the page received from the service.
     */
    public static void saveSessionResponse(Activity activity, JSONObject data, ResponseCallback callback) {
        try {
            // Writes the tokens and the user to SharedPreferences. A null data object changes
            // nothing but is still answered 200. A "user" without "userId" throws JSONException,
            // which goes to onError.
            Credentials.update(data);
            callback.onResponse(HttpURLConnection.HTTP_OK, null);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    public static void launchBrowser(Activity activity, String url, ResponseCallback callback) {
        // Uri.parse does not validate the URL. If no installed app handles the view intent,
        // startActivity throws, and that exception goes to onError.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            callback.onResponse(HttpURLConnection.HTTP_OK, null);
        } catch (ActivityNotFoundException e) {
            callback.onError(e);
        }
    }

    /**
     * Hands a message from the page ({"messageType": ..., "data": ...}) to the game's EventHandler.
     */
    public static void sendExternalMessage(Activity activity, JSONObject data, ResponseCallback callback) {
        EventHandler handler = LcdWebViewManager.getInstance().getEventHandler();
        // Answers 400 both when the page sent no data and when no EventHandler has been
        // registered.
        if (data == null || handler == null) {
            callback.onResponse(HttpURLConnection.HTTP_BAD_REQUEST, null);
            return;
        }
        // Uses the same handler method as push messages. optString turns a nested JSON value in
        // "data" into its JSON text, and a missing key into null.
        handler.onRemoteMessage(data.optString("messageType", null), data.optString("data", null));
        callback.onResponse(HttpURLConnection.HTTP_OK, null);
    }

    /**
     * Returns true when at least one activity resolves the intent. Flags of 0 apply no
     * default-category filter. On newer Android versions, package visibility rules can hide
     * activities from this query.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }
}
