/*
 * Obtains a Google or Facebook access token by running an auth helper and reshaping its callback
 * result into a JSON string for ISocialTokenCallback. The Google path has two stages: GoogleAuth
 * login yields an account name, which GoogleSilentAuth then uses to fetch a token. The Facebook
 * path is a single FacebookAuth login. Both wrap the token under "socialAccessToken". Google
 * failures reach the caller as null, while Facebook errors are passed on as a JSON object holding
 * an "error" field.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleSilentAuth;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.WebActions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social account functions can be handled with this class
 */
public class SocialAccount {

    private static String logTag = "SocialAccount";

    /**
     * Callback after getting facebook token or google account
     */
    public interface ISocialTokenCallback {
        /**
         * @param result JSON Format "{"socialAccessToken":"..."}" holding the obtained token,
         *               or null when no token could be obtained.
         *               When the Facebook login fails, a JSON object with an "error" field is passed.
         */
        void onComplete(String result);
    }

    /**
     * Google access token can be obtained from this function.
     *
     * @param activity      Activity instance
     * @param tokenCallback callback function when token is set.
     */
    public static void getGoogleAccount(Activity activity, final ISocialTokenCallback tokenCallback) {
        // First-stage callback: receives the Google account from GoogleAuth and chains into the
        // silent token fetch.
        final WebActions.ResponseCallback responseCallback = new WebActions.ResponseCallback() {
            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                if (tokenCallback != null) tokenCallback.onComplete(null);
            }

            @Override
            public void onResponse(int responseCode, JSONObject jsonData) {
                try {
                    // If the first-stage response lacks "googleAccount", getString throws and the
                    // catch below reports null. start() launches the second stage.
                    new GoogleSilentAuth(activity, jsonData.getString("googleAccount"), new WebActions.ResponseCallback() {
                        @Override
                        public void onError(Exception e) {
                            JSONObject json;
                            try {
                                json = new JSONObject();
                                // String.valueOf turns a null message into the text "null", so put
                                // still gets a non-null value.
                                json.put("error", String.valueOf(e.getMessage()));
                                Logger.error(logTag, json.toString());
                            } catch (JSONException e1) {
                                Logger.error(logTag, e1.getMessage());
                            }
                            if (tokenCallback != null) {
                                // Google token errors are only logged; the caller receives null,
                                // unlike the Facebook path, which passes the error JSON on.
                                tokenCallback.onComplete(null);
                            }
                        }

                        @Override
                        public void onResponse(int resultCode, JSONObject data) {
                            if (tokenCallback != null) {
                                JSONObject json = new JSONObject();

                                if (data != null) {
                                    try {
                                        // If "token" is missing, get throws, the exception is
                                        // printed, and the empty object "{}" is still passed on
                                        // below.
                                        json.put("socialAccessToken", (String) data.get("token"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Also reached after a JSONException above, so a non-null
                                    // result may be "{}" with no token in it.
                                    tokenCallback.onComplete(json.toString());
                                } else {
                                    tokenCallback.onComplete(null);
                                }
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (tokenCallback != null) tokenCallback.onComplete(null);
                }
            }
        };
        // login() starts the flow; every result arrives through responseCallback.
        GoogleAuth auth = new GoogleAuth(activity, responseCallback);
        auth.login();
    }

    /**
     * Get Facebook user access token.
     *
     * @param activity      Activity instance
     * @param fbAppId       Facebook application id
     * @param tokenCallback {@code Callback} function when token is set.
     */
    public static void getFacebookToken(Activity activity, String fbAppId, final ISocialTokenCallback tokenCallback){
        WebActions.ResponseCallback responseCallback = new WebActions.ResponseCallback() {
            @Override
            public void onResponse(int resultCode, JSONObject data) {
                if (tokenCallback != null) {
                    if (data != null) {
                        JSONObject json = new JSONObject();
                        try {
                            // A missing "facebookToken" leaves json empty, so the caller then
                            // receives "{}".
                            json.put("socialAccessToken", (String) data.get("facebookToken"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        tokenCallback.onComplete(json.toString());
                    } else {
                        tokenCallback.onComplete(null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                JSONObject json = new JSONObject();
                try {
                    json.put("error", String.valueOf(e.getMessage()));
                    Logger.error(logTag, json.toString());
                    if (tokenCallback != null) {
                        // The caller gets the error JSON as its result, so a non-null result is
                        // not always a token; callers must check for "error".
                        tokenCallback.onComplete(json.toString());
                    }
                } catch (JSONException e1) {
                    // If the error JSON cannot be built, the caller's callback is never invoked.
                    Logger.error(logTag, "Failed to create result data for 'JSON format error'");
                }
            }
        };
        FacebookAuth auth = new FacebookAuth(activity, fbAppId, responseCallback);
        try {
            // A JSONException from login() is only printed; the callback is not invoked in that
            // case.
            auth.login();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
