/*
 * Intercepts navigations to lcd: URLs made by the SDK's page and treats each one as a native call.
 * The host is the method name, the first path segment is a request id, and an optional URL-encoded
 * JSON "data" query parameter carries the arguments. Every lcd: call cancels the manager's load
 * timeout. Most calls answer through a ResponseCallback that runs respondToWeb(id, status, json)
 * in the page on the UI thread. showWebView, logger and closeWebView instead act on the dialog,
 * the log or the end of the flow. Page load errors end the flow through
 * LcdWebViewManager.handleResult as a network error.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK.SDKWebViewProcess;
import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleSilentAuth;
import com.obtarel.west.lcd.sdk.internal.iap.BillingManager;
import com.obtarel.west.lcd.sdk.internal.iap.WebErrorReporter;
import com.obtarel.west.lcd.sdk.internal.billing.BillingException;
import com.obtarel.west.lcd.sdk.internal.user.SdkUser;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.WebActions.ResponseCallback;
import com.obtarel.west.lcd.sdk.user.StoreAccount.StoreType;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LcdWebViewClient extends WebViewClient {

    private static final String TAG = "LcdWebViewClient";

    private Activity activity;
    /**
     * Sent back to the page unchanged by getRequestParameter. A null value reaches the page as {}.
     */
    private JSONObject requestParameters;

    public LcdWebViewClient(Activity activity, JSONObject requestParameters) {
        this.activity = activity;
        this.requestParameters = requestParameters;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug(TAG, "url: " + url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Logger.debug(TAG, "scheme: " + scheme);

        // Returning the default result lets the web view load every other scheme itself.
        if (!"lcd".equals(scheme)) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // すべての lcd: スキームは cancelTimeout() を呼ぼう
        LcdWebViewManager.getInstance().cancelTimeout();

        String method = uri.getHost();
        Logger.debug(TAG, "method: " + method);

        // showWebView sends no respondToWeb answer.
        if ("showWebView".equals(method)) {
            // 表示中でない場合のみ show() する
            if (LcdWebViewManager.getInstance().getWebViewProcess() != SDKWebViewProcess.APPEARED) {
                LcdWebViewManager.getInstance().showDialog();
            }
            return true;
        }

        if ("logger".equals(method)) {
            try {
                String path = uri.getPath();
                // The value from getQueryParameter is decoded again by URLDecoder before it is
                // logged.
                String message = URLDecoder.decode(uri.getQueryParameter("message"), "UTF-8");
                // Paths other than /warn, /info and /debug are dropped without logging.
                if ("/warn".equals(path)) {
                    Logger.warn(TAG, "JS log : " + message);
                } else if ("/info".equals(path)) {
                    Logger.info(TAG, "JS log : " + message);
                } else if ("/debug".equals(path)) {
                    Logger.debug(TAG, "JS log : " + message);
                }
            } catch (UnsupportedEncodingException ignored) {
            }
            return true;
        }

        String[] paths = uri.getPath().split("/");
        String id = paths.length >= 2 ? paths[1] : null;
        Logger.debug(TAG, "method: " + method);
        Logger.debug(TAG, "id: " + id);

        final String fId = id;
        // This one callback serves every method of this call. Results always go back to the page
        // on the UI thread, whichever thread the action answers from.
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(final int statusCode, final JSONObject result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is sent to the page as an empty object.
                        JSONObject safeResult = (result == null ? new JSONObject() : result);
                        String url = "javascript:respondToWeb(" + toScriptLiteral(String.valueOf(fId)) + ", " + statusCode + ", " + safeResult.toString().replace("%", "\\u0025") + ");";
                        Logger.debug(TAG, "url: " + url);
                        view.loadUrl(url);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // This empty object is kept if building the error object fails.
                JSONObject result = new JSONObject();
                try {
                    result = new JSONObject().put("error", String.valueOf(e.getMessage()));
                } catch (JSONException ej) {
                    Logger.error(TAG, "Failed to create result data for 'JSON format error'");
                }
                final JSONObject finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(500, finalResult); // Internal Server Error
                    }
                });
            }
        };

        // Like the logger message, this is URL-decoded once more before it is parsed as JSON.
        String data = uri.getQueryParameter("data");
        Logger.debug(TAG, "data: " + data);

        JSONObject jsonData = null;

        if (data != null && !data.isEmpty()) {
            try {
                jsonData = new JSONObject(URLDecoder.decode(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Undecodable or malformed data is answered as a 500 error, and the method is
                // never dispatched.
                callback.onError(e);
                return true;
            } catch (JSONException e) {
                callback.onError(e);
                return true;
            }
        }

        Logger.debug(TAG, "jsonData: " + jsonData);

        // Without data, a method that reads it finds no value and answers an error; closeWebView
        // and sendExternalMessage take the missing data as null.
        final JSONObject given = jsonData;
        // When a required key is missing from the empty object, getString or getJSONArray throws
        // JSONException. That exception is caught at the end of the dispatch and answered with
        // status 500.
        if (jsonData == null) {
            jsonData = new JSONObject();
        }

        try {
            // The page gets no respondToWeb here. handleResult tears the flow down and hands the
            // data, or null, to the caller's WebViewCallback.
            if ("closeWebView".equals(method)) {
                LcdWebViewManager.getInstance().dismissDialog();
                LcdWebViewManager.getInstance().handleResult(given);
            } else if ("getCapabilities".equals(method)) {
                WebActions.getCapabilities(callback);
            } else if ("setStoreType".equals(method)) {
                String googleClientId = null;
                String googleSenderId = null;
                // Both IDs are optional. If googleClientId is missing, neither is read. If only
                // googleSenderId is missing, the client ID is kept and the sender ID stays null.
                // storeType is still required.
                try {
                    googleClientId = jsonData.getString("googleClientId");
                    googleSenderId = jsonData.getString("googleSenderId");
                } catch (JSONException e) {
                    // no op.
                }
                WebActions.setStoreType(activity, SdkUser.parseStoreType(jsonData.getString("storeType")), googleClientId, googleSenderId, callback);
            } else if ("getRequestParameter".equals(method)) {
                callback.onResponse(HttpURLConnection.HTTP_OK, requestParameters);
            } else if ("getCredentials".equals(method)) {
                WebActions.getCredentials(callback);
            } else if ("getGoogleAccount".equals(method)) {
                Boolean isLoadAccount = null;
                try {
                    // isLoadAccount stays null when the key is absent or its value cannot be read
                    // as a boolean. getBoolean also accepts the strings "true" and "false".
                    if (jsonData != null && jsonData.has("LOAD_ACCOUNT")) {
                        isLoadAccount = jsonData.getBoolean("LOAD_ACCOUNT");
                    }
                } catch (JSONException e) {
                    // no op.
                }
                new GoogleAuth(activity, callback, isLoadAccount).login();
            } else if ("getGoogleAuth".equals(method)) {
                new GoogleSilentAuth(activity, jsonData.getString("googleAccount"), callback).start();
            } else if ("saveSessionResponse".equals(method)) {
                WebActions.saveSessionResponse(activity, jsonData, callback);
            } else if ("launchBrowser".equals(method)) {
                WebActions.launchBrowser(activity, jsonData.getString("url"), callback);
            } else if ("getFacebookToken".equals(method)) {
                new FacebookAuth(activity, jsonData.getString("facebookAppId"), callback).login();
            } else if ("sendExternalMessage".equals(method)) {
                // The data is passed as given, so null is possible here.
                WebActions.sendExternalMessage(activity, given, callback);
            } else if ("getPendingReceipt".equals(method)) {
                // The skus list is parsed before the store type is checked. Missing or malformed
                // skus therefore answer a JSON error even on a store that would be unsupported.
                List<String> skuList = new ArrayList<String>();
                JSONArray skus = jsonData.getJSONArray("skus");
                for (int i = 0; i < skus.length(); i++) {
                    skuList.add(skus.getString(i));
                }
                if (Capabilities.getStoreType() == StoreType.GOOGLE) {
                    // Connection errors are left to the WebErrorReporter, which holds the
                    // callback. onReady receives a connected BillingManager.
                    BillingManager.connect(activity, skuList, new WebErrorReporter(callback) {
                        @Override
                        public void onReady(BillingManager billing) {
                            try {
                                JSONObject json = billing.getPurchasesJson(skuList);
                                callback.onResponse(HttpURLConnection.HTTP_OK, json);
                            } catch (JSONException e) {
                                callback.onError(e);
                            } catch (BillingException e) {
                                callback.onError(e);
                            } finally {
                                // The billing connection is released whether the purchase lookup
                                // succeeds or fails.
                                billing.dispose();
                            }
                        }
                    });
                } else {
                    String msg = "'getPendingReceipt' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    Logger.info(TAG, msg);
                    callback.onError(new UnsupportedOperationException(msg));
                }
            } else if ("consume".equals(method)) {
                if (Capabilities.getStoreType() == StoreType.GOOGLE) {
                    List<String> skuList = new ArrayList<String>();
                    JSONArray skus = jsonData.getJSONArray("skus");
                    for (int i = 0; i < skus.length(); i++) {
                        skuList.add(skus.getString(i));
                    }
                    BillingManager.connect(activity, skuList, new WebErrorReporter(callback) {
                        @Override
                        public void onReady(BillingManager billing) {
                            // One consume request is sent per SKU, and each confirmation removes
                            // its SKU from the list. With skus ["a","b"], the single 200 answer
                            // and the dispose come only after both are confirmed. Any error
                            // answers at once and disposes.
                            for (final String sku : skuList) {
                                try {
                                    billing.consumePurchase(sku, new BillingManager.ConsumeCallback() {
                                        @Override
                                        public void onConsumed() {
                                            skuList.remove(sku);
                                            if (skuList.size() == 0) {
                                                callback.onResponse(HttpURLConnection.HTTP_OK, null);
                                                billing.dispose();
                                            }
                                        }

                                        @Override
                                        public void onError(LCDError error) {
                                            WebErrorReporter.sendError(error, callback);
                                            billing.dispose();
                                        }
                                    });
                                } catch (BillingException e) {
                                    callback.onError(e);
                                    billing.dispose();
                                }
                            }
                        }
                    });
                } else {
                    String msg = "'consume' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    Logger.info(TAG, msg);
                    callback.onError(new UnsupportedOperationException(msg));
                }
            } else if ("purchase".equals(method)) {
                if (Capabilities.getStoreType() == StoreType.GOOGLE) {
                    final String sku = jsonData.getString("sku");
                    List<String> skuList = new ArrayList<String>(); skuList.add(sku);
                    BillingManager.connect(activity, skuList, new WebErrorReporter(callback) {
                        @Override
                        public void onReady(BillingManager billing) {
                            // The purchase answer is {"receipt": receipt} with status 200. Billing
                            // errors go through WebErrorReporter.sendError.
                            billing.launchPurchaseFlow(sku, new BillingManager.PurchaseCallback() {
                                @Override
                                public void onPurchased(String receipt) {
                                    // Clearing the manager's responseCallback means a later
                                    // onResume with a proxy activity no longer treats the purchase
                                    // as cancelled.
                                    LcdWebViewManager.getInstance().setResponseCallback(null);
                                    try {
                                        JSONObject json = new JSONObject();
                                        json.put("receipt", receipt);
                                        callback.onResponse(HttpURLConnection.HTTP_OK, json);
                                    } catch (JSONException e) {
                                        callback.onError(e);
                                    } finally {
                                        billing.dispose();
                                    }
                                }

                                @Override
                                public void onError(LCDError error) {
                                    LcdWebViewManager.getInstance().setResponseCallback(null);
                                    WebErrorReporter.sendError(error, callback);
                                    billing.dispose();
                                }
                            });
                        }
                    });
                } else {
                    String msg = "'purchase' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    Logger.info(TAG, msg);
                    callback.onError(new UnsupportedOperationException(msg));
                }
            }
        } catch (JSONException e) {
            callback.onError(e);
        }

        Logger.debug(TAG, "shouldOverrideUrlLoading: true");
        // lcd: URLs are always consumed, so the web view never tries to navigate to them.
        return true;
    }

    private static String toScriptLiteral(String value) {
        // The value is quoted as a JSON string, which is also a valid script string literal. % is
        // escaped for the same reason as in the result JSON.
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.warn(TAG, "error code: " + errorCode);
        Logger.warn(TAG, "error description: " + description);
        Logger.warn(TAG, "error url: " + failingUrl);

        JSONObject errorJSONObject = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("type", "network");
            error.put("code", errorCode);
            error.put("message", description);
            errorJSONObject.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        LcdWebViewManager.getInstance().handleResult(errorJSONObject);
    }
}
