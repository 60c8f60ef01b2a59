/*
 * Opens a game-server session by posting form parameters through an AsyncHttpClient that shares
 * the persistent cookie store, so the session cookie the server sets is kept for later use. There
 * are two paths. createSession posts a request token, first fetching one when it is not given.
 * sendAccessToken posts a platform access token and user id. Both go to the same create-session
 * URL. Every response passes through SessionResponseHandler, which parses the JSON body and
 * answers the listener exactly once with onSuccess or with a WGFError.
 */
package com.ralnevan.android.sphybrid;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.utils.Log;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.dot.PersistentCookie;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the game-server session. The server answers the session API (sessionAPIPath) with a
 * session cookie and a JSON body {"success":true}; a refusal is {"success":false,"reason":...}
 * (with any status), and the reason "country_denied" means the player's country is not served.
 * The cookies land in PersistentCookie's HTTP client store, from where DotLoginSession copies
 * them into the WebView.
 */
public class LoginSessionHandler {
    private static final String TAG = "LoginSessionHandler";

    /**
     * Codes given to listeners: 1 for a refusal or a transport failure, 2 for a body that is not
     * JSON or lacks a token, and 3 only for the country_denied refusal.
     */
    private static final int ERROR_CODE_SESSION_FAILED = 1;
    private static final int ERROR_CODE_INVALID_RESPONSE = 2;
    private static final int ERROR_CODE_COUNTRY_DENIED = 3;
    private static final String REASON_COUNTRY_DENIED = "country_denied";

    public interface OnCreateSessionComplete {
        void onSuccess();

        void onError(WGFError error);
    }

    private Dot appController;
    private AsyncHttpClient client;

    public LoginSessionHandler(Dot appController) {
        this.appController = appController;
        // Requests are posted with appController as their context, which is what lets
        // cancelRequests find them later.
        client = NetworkUtil.createAsyncHttpClientWithBasicAuth(appController);
        client.setCookieStore(PersistentCookie.getHttpClientCookiesStore());
    }

    /**
     * Creates a session with a request token. Without one (null), the token is first requested
     * from the authorize API (authorizeAPIPath) with the app's consumer key.
     */
    public void createSession(String token, final OnCreateSessionComplete listener) {
        // A null token costs two round trips. The token request is answered first, then the
        // create-session request.
        if (token == null) {
            RequestParams params = new RequestParams();
            params.put("consumerKey", AppConfig.getConsumerKey());
            if (Log.isShowDebugLog()) Log.i(TAG, "request token: " + AppConfig.getRequestTokenURL());
            // Only onAccepted is overridden, so parse errors, refusals and HTTP failures of the
            // token request are reported the same way as those of the session request.
            client.post(appController, AppConfig.getRequestTokenURL(), params, new SessionResponseHandler(listener) {
                @Override
                void onAccepted(JSONObject json) {
                    // A missing token and an empty one both fall back to "" and give code 2. A
                    // non-empty token re-enters createSession on its non-null branch, so the
                    // recursion is one level deep.
                    String requestToken = json.optString("token", "");
                    if (requestToken.isEmpty()) {
                        listener.onError(new WGFError(ERROR_CODE_INVALID_RESPONSE, "no token in the response"));
                    } else {
                        createSession(requestToken, listener);
                    }
                }
            });
        } else {
            RequestParams params = new RequestParams();
            params.put("token", token);
            params.put("consumerKey", AppConfig.getConsumerKey());
            if (Log.isShowDebugLog()) Log.i(TAG, "create session: " + AppConfig.getCreateSessionURL());
            // The plain handler's onAccepted calls listener.onSuccess as soon as the body has
            // success:true.
            client.post(appController, AppConfig.getCreateSessionURL(), params, new SessionResponseHandler(listener));
        }
    }

    /**
     * Creates a session from the platform's access token and user id (simple login system).
     */
    public void sendAccessToken(String accessToken, String userId, OnCreateSessionComplete listener) {
        RequestParams params = new RequestParams();
        params.put("accessToken", accessToken);
        params.put("userId", userId);
        if (Log.isShowDebugLog()) Log.i(TAG, "send access token: " + AppConfig.getCreateSessionURL());
        // Unlike the token path, no consumerKey is sent here.
        client.post(appController, AppConfig.getCreateSessionURL(), params, new SessionResponseHandler(listener));
    }

    /**
     * Drops the requests in flight; their listeners are not called.
     */
    public void cancelRequests() {
        client.cancelRequests(appController, true);
    }

    /**
     * Turns one HTTP response into one listener call; onAccepted is the hook run for a body with
     * success:true.
     */
    private static class SessionResponseHandler extends AsyncHttpResponseHandler {
        private final OnCreateSessionComplete listener;

        SessionResponseHandler(OnCreateSessionComplete listener) {
            this.listener = listener;
        }

        void onAccepted(JSONObject json) {
            listener.onSuccess();
        }

        @Override
        public void onSuccess(String content) {
            JSONObject json;
            try {
                json = new JSONObject(content);
            } catch (JSONException e) {
                Log.e(TAG, "invalid session response: " + e.getMessage());
                listener.onError(new WGFError(ERROR_CODE_INVALID_RESPONSE, "invalid response"));
                return;
            }
            // optBoolean is false when "success" is missing or not a boolean. So {} counts as a
            // refusal and becomes WGFError(1, "session refused").
            if (json.optBoolean("success")) {
                onAccepted(json);
            } else {
                listener.onError(refusal(json));
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable error, String content) {
            // A status code of 0 means no HTTP response arrived; the error text then comes from
            // the Throwable.
            Log.e(TAG, "session request failed: " + statusCode + " " + error);
            JSONObject json = null;
            if (content != null) {
                try {
                    json = new JSONObject(content);
                } catch (JSONException e) {
                    // A body that is not JSON is treated like no body at all.
                    json = null;
                }
            }
            // Only a body with a "reason" key counts as a refusal. A 503 with body
            // {"success":false} gives WGFError(1, "HTTP 503").
            if (json != null && json.has("reason")) {
                listener.onError(refusal(json));
            } else {
                listener.onError(new WGFError(ERROR_CODE_SESSION_FAILED,
                        statusCode > 0 ? "HTTP " + statusCode : String.valueOf(error)));
            }
        }

        /**
         * {"reason":"country_denied"} gives code 3 as a DotLoginSessionCountryDeniedWGFError. Any
         * other reason gives code 1 with the reason as its description, or "session refused" when
         * the key is absent.
         */
        private static WGFError refusal(JSONObject json) {
            String reason = json.optString("reason", "session refused");
            if (REASON_COUNTRY_DENIED.equals(reason)) {
                return new DotLoginSessionCountryDeniedWGFError(ERROR_CODE_COUNTRY_DENIED, reason);
            }
            return new WGFError(ERROR_CODE_SESSION_FAILED, reason);
        }
    }
}
