/*
 * Runs one web-view flow at a time as a process-wide singleton. loadWebView creates the web view
 * with an LcdWebViewClient, loads the page for the requested action and starts a 10-second load
 * timeout. The page then asks for the dialog through showDialog. handleResult ends the flow: it
 * tears down the view and shared state and reports success or an ApiError to the caller's
 * WebViewCallback. The timeout, page load errors, closeWebView from the page and an interrupted
 * Unity purchase all end the flow this way. Each process change (FINISHED, STARTED, APPEARED) is
 * reported to the static EventHandler.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDError.ErrorType;
import com.obtarel.west.lcd.sdk.LCDSDK.EventHandler;
import com.obtarel.west.lcd.sdk.LCDSDK.SDKWebViewProcess;
import com.obtarel.west.lcd.sdk.internal.errors.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.WebActions.ResponseCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LcdWebViewManager {

    public enum WebViewAction {
        CREATE_SESSION,
        LINK_ACCOUNT,
        LOAD_ACCOUNT,
        PURCHASE,
        INVITATION,
        RECOVER_PURCHASED;

        /**
         * INVITATION maps to a page path that is used directly in the URL. Every other action maps
         * to the value of the action query parameter. Anything unmatched gives "".
         */
        public static String toPath(WebViewAction action) {
            if (action.equals(CREATE_SESSION)) {
                return "createSession";
            } else if (action.equals(LINK_ACCOUNT)) {
                return "linkAccount";
            } else if (action.equals(LOAD_ACCOUNT)) {
                return "loadAccount";
            } else if (action.equals(PURCHASE)) {
                return "purchase";
            } else if (action.equals(INVITATION)) {
                return "/invitation/ui/index.html";
            } else if (action.equals(RECOVER_PURCHASED)) {
                return "recoverPurchased";
            }
            return "";
        }

    }

    private static LcdWebViewManager instance;
    /**
     * The constructor overwrites this static field. getInstance called before initialize therefore
     * builds the instance with the stored handler, null at first. After that, initialize changes
     * nothing.
     */
    private static EventHandler eventHandler;

    private static String TAG = "LcdWebViewManager";

    private Activity activity = null;
    private Timer timer;
    private LcdDialog dialog;
    private LocalStorageWebView webView = null;
    private WebViewAction action;
    /**
     * Starting at FINISHED lets the first loadWebView call pass its guard.
     */
    private SDKWebViewProcess webViewProcess = SDKWebViewProcess.FINISHED;
    private Intent intent;
    /**
     * Cleared by the purchase callbacks and by resetState. onResume reads it to decide whether a
     * purchase counts as cancelled.
     */
    private ResponseCallback responseCallback;
    private ActivityResultListener activityResultListener;
    private SDKWebViewProxyActivity proxyActivity;
    private WebViewCallback webViewCallback;

    private LcdWebViewManager(EventHandler eventHandler) {
        LcdWebViewManager.eventHandler = eventHandler;
    }

    public static void initialize(EventHandler eventHandler) {
        if (instance == null) {
            instance = new LcdWebViewManager(eventHandler);
        }
    }

    public static LcdWebViewManager getInstance() {
        if (instance == null) {
            instance = new LcdWebViewManager(eventHandler);
        }
        return instance;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void loadWebView(final Activity activity, final WebViewAction action, final JSONObject requestParameters, final WebViewCallback callback) {
        // Only one flow may run at a time. A second request fails at once with a USER_CANCEL error
        // and code -1, and the running flow is not affected.
        if (webView != null || webViewProcess != SDKWebViewProcess.FINISHED) {
            callback.onFailure(new ApiError(ErrorType.USER_CANCEL, -1, "LCD WebView process can't be run multiply."));
            return;
        }

        this.activity = activity;
        this.action = action;
        this.webViewCallback = callback;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = new LocalStorageWebView(activity);
                webView.setWebViewClient(new LcdWebViewClient(activity, requestParameters));

                String url;
                Map<String, String> headers = new HashMap<String, String>();
                if (action == WebViewAction.INVITATION) {
                    url = "https://" + getHost() + WebViewAction.toPath(action) + "?locale=" + Locale.getDefault();
                    headers.put("Authorization", "Bearer " + Credentials.getAuthToken());
                    headers.put("X-LCD-BundleId", Capabilities.getBundleId());
                    headers.put("X-LCD-SignatureHash", Capabilities.getSignatureHash());
                    headers.put("Accept", "*");
                } else {
                    url = "https://" + getHost() + "/LCDWeb.html?action=" + WebViewAction.toPath(action) + "&locale=" + Locale.getDefault();
                }

                Logger.debug(TAG, "Web URL : " + url);
                webView.loadUrl(url, headers);

                // timer must be assigned before the task is built, because the task stores the
                // current timer as its owner.
                timer = new Timer();
                timer.schedule(new LoadTimeoutTask(), 10000);
                setWebViewProcess(SDKWebViewProcess.STARTED);
            }
        });
    }

    /**
     * Tear-down happens first, whatever the result. A null webViewCallback, as after a second call
     * for the same flow, means nothing is reported.
     */
    public void handleResult(JSONObject result) {
        Logger.debug(TAG, "#resetSDKWebView : " + result);
        // とりま WebView は必ず破棄
        resetState();

        if (webViewCallback == null) {
            return;
        }

        try {
            // LCDError チェック
            if (result != null && result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                // type is required, while code defaults to -1 and message to null. A missing type
                // ends in an IllegalStateException.
                String type = error.getString("type");
                int statusCode = -1;
                if (error.has("code")) {
                    statusCode = error.getInt("code");
                }
                String message = null;
                if (error.has("message")) {
                    message = error.getString("message");
                }
                // オーセンティケーション画面のキャンセルボタンで401が返却される
                if (statusCode == 401 && "authorization.user.cancel".equals(message)) {
                    // For this cancellation the activity is closed and the task moved back, and no
                    // callback method is called.
                    activity.finish();
                    activity.moveTaskToBack(true);
                    return;
                }
                // エラーあり
                webViewCallback.onFailure(new ApiError(type, statusCode, message));
            } else {
                // 成功時
                webViewCallback.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        // Cleared so that any later handleResult for this flow reports nothing.
        webViewCallback = null;
    }

    private void resetState() {
        cancelTimeout();
        if (activity != null) {
            // Destroying the web view is posted to the UI thread. All other fields are cleared
            // immediately on the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.stopLoading();
                        webView.removeAllViews();
                        webView.destroy();
                        // Once the web view is null, getWebView returns null and loadWebView
                        // accepts a new flow.
                        webView = null;
                    }
                }
            });
        }
        activityResultListener = null;
        intent = null;
        responseCallback = null;
        dialog = null;
        // Moving to FINISHED notifies the EventHandler unless the state was already FINISHED.
        setWebViewProcess(SDKWebViewProcess.FINISHED);
    }

    public LocalStorageWebView getWebView() {
        return webView;
    }

    public void setWebViewProcess(SDKWebViewProcess webViewProcess) {
        // The EventHandler hears only real changes, so repeated calls with the same state fire no
        // event.
        if (webViewProcess != this.webViewProcess) {
            this.webViewProcess = webViewProcess;
            eventHandler.onSDKWebViewProcess(webViewProcess);
        }
    }

    public SDKWebViewProcess getWebViewProcess() {
        return webViewProcess;
    }

    public void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
            // Setting the field to null is what makes an already-posted LoadTimeoutTask see that
            // it no longer owns the flow.
            timer = null;
        }
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setResponseCallback(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    public ActivityResultListener getActivityResultListener() {
        return activityResultListener;
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    public void setProxyActivity(SDKWebViewProxyActivity proxyActivity) {
        this.proxyActivity = proxyActivity;
    }

    public static String getHost() {
        // A host set through Capabilities wins. Otherwise the sandbox and staging flags pick one
        // of four fixed hosts.
        if (Capabilities.getHost() != null) {
            return Capabilities.getHost();
        }
        boolean isSandbox = Capabilities.isSandbox();
        boolean isStaging = Capabilities.isStaging();
        if (!isSandbox && !isStaging) {
            return "prod.example";
        } else if (!isSandbox && isStaging) {
            return "prod-staging.example";
        } else if (isSandbox && !isStaging) {
            return "sandbox.example";
        } else {
            return "sandbox-staging.example";
        }
    }

    /**
     * A pending activity-result listener is called once with (0, 0, null) and then cleared.
     * Otherwise a resumed Unity purchase flow that has not finished is ended with a 403 "cancel"
     * error. With a proxy activity, this happens only once that activity is finishing and the
     * purchase has not yet answered. Without a proxy activity, it happens at once.
     */
    public synchronized void onResume() {
        if (activityResultListener != null) {
            Logger.info(TAG, "Calling ActivityResultHandler!!");
            activityResultListener.onActivityResult(0, 0, null);
            activityResultListener = null;
        } else {
            Logger.info(TAG, "ProxyActivity " + proxyActivity);
            if (proxyActivity != null) {
                Logger.info(TAG, "ProxyActivity is finished? " + proxyActivity.isFinishing());
            }
            // Purchase の場合に Activity が再表示された時は購入フローをキャンセルとみなす
            if (webViewProcess != SDKWebViewProcess.FINISHED && eventHandler instanceof UnityEventHandler
                    && (this.action == WebViewAction.PURCHASE)) {
                if (proxyActivity != null) {
                    // ProxyActivity の finish を待ってから
                    if (!proxyActivity.isFinishing()) {
                        return;
                    }
                    if (responseCallback == null) {
                        return;
                    }
                }
                JSONObject result = new JSONObject();
                JSONObject error = new JSONObject();
                try {
                    error.put("type", "cancel");
                    error.put("code", 403);
                    error.put("message", "Application is suspended");
                    result.put("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }
                handleResult(result);
            }
        }
    }

    public void showDialog() {
        // No second dialog is shown while one is APPEARED. None is shown for a missing or
        // finishing activity.
        if (webViewProcess != SDKWebViewProcess.APPEARED && activity != null && !activity.isFinishing()) {
            dialog = new LcdDialog(activity);
            dialog.show();
            setWebViewProcess(SDKWebViewProcess.APPEARED);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dismissDialog() {
        // Dismissing does not change the process state. handleResult does that.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Runs again on the UI thread, where the flow's results and cancellations are handled, and ends
     * the flow only if it is still the one the task was scheduled for (its timer not cancelled).
     */
    private class LoadTimeoutTask extends TimerTask {
        /**
         * loadWebView assigns timer just before building this task, so owner is the timer of the
         * flow this task belongs to.
         */
        private final Timer owner = timer;

        @Override
        public void run() {
            // The first run happens on the Timer thread. It re-posts this task to the UI thread
            // and returns, so the checks below run on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(this);
                return;
            }
            // If any lcd: call has cancelled the timeout (timer is null) or a newer flow has
            // replaced the timer, the task does nothing.
            if (timer != owner) {
                return;
            }
            cancelTimeout();

            JSONObject errorJSONObject = new JSONObject();
            JSONObject error = new JSONObject();
            try {
                error.put("type", "network");
                error.put("code", 0);
                error.put("message", "Contents loading can't be finished.");
                errorJSONObject.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
            handleResult(errorJSONObject);
        }
    }

    /**
     * onResume calls this with request code 0, result code 0 and null data.
     */
    public interface ActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * handleResult calls onSuccess with the page's data, or onFailure with an ApiError built from
     * its "error" object.
     */
    public interface WebViewCallback {
        void onSuccess(JSONObject result);
        void onFailure(LCDError error);
    }
}
