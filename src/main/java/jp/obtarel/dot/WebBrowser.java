/*
 * A full-screen in-app browser activity that loads the URL passed in the "requiredURL" intent
 * extra. It finds its layout, views and strings by resource name at runtime. It wires Back, Reload
 * and Close buttons and a WebViewClient through private handlers, and every handler records a
 * Crittercism breadcrumb. The bottom button bar hides while the soft keyboard is shown.
 */
package jp.obtarel.dot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.sphybrid.utils.Log;

/**
 * Dot プラグインの WebBrowser
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebBrowser extends Activity
{
    private final static String TAG = "WebBrowser";

    /**
     * Intent extra key under which the caller passes the URL to open.
     */
    public static final String urlSetKey = "requiredURL";

    private WebView webView;
    private ImageButton backButton;
    private ImageButton reloadButton;
    private ImageButton closeButton;
    private LinearLayout bottomLayout;

    /**
     * Points to this activity once onCreate runs. Listeners check it for null, so a callback that
     * fires earlier does nothing.
     */
    private WebBrowser webBrowserController;

    /**
     * ソフトキーボード表示・非表示によって、ボタンの表示/非表示を切り替える
     */
    private DetectableKeyboardEventLayout.KeyboardListener listener = new DetectableKeyboardEventLayout.KeyboardListener(){
        @Override
        public void onKeyboardShown() {
            hideControllButton();
        }
        @Override
        public void onKeyboardHidden() {
            showControllButton();
        }
    };

    /**
     * 戻るボタン
     */
    private android.view.View.OnClickListener backButtonListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onBackButtonClicked();
            }
        }
    };
    /**
     * リロードボタン
     */
    private android.view.View.OnClickListener reloadButtonListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onReloadButtonClicked();
            }
        }
    };
    /**
     * 閉じるボタン
     */
    private android.view.View.OnClickListener closeButtonListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onCloseButtonClicked();
            }
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        // After each page load, the Back button is re-enabled or disabled to match the WebView's
        // history.
        public void onPageFinished(WebView view, String url) {
            DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onPageFinished();
            }
        }
        // A load error is logged when debug logging is on, and a network-error dialog is shown.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onReceivedError(description);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DotCrittercism.enterFunction();
        webBrowserController = this;

        // requestFeature must be called before any content view is set, so it runs before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Resources are resolved by name in the app's own package. getIdentifier returns 0 when a
        // name is absent, so each named layout, view and string must exist there.
        int layout_rid = getResources().getIdentifier("web_browser", "layout", getPackageName());
        setContentView(getLayoutInflater().inflate(layout_rid, null));

        //キーボードイベント監視レイアウトを取得
        int rid = getResources().getIdentifier("detectable_layout", "id", getPackageName());
        DetectableKeyboardEventLayout detectableKeyboardEventLayout = findViewById(rid);
        //イベントリスナーをセット
        detectableKeyboardEventLayout.setKeyboardListener(listener);

        rid = getResources().getIdentifier("webView1", "id", getPackageName());
        webView = findViewById(rid);
        // JavaScript is enabled for every loaded page; the class annotation suppresses the
        // matching lint warning.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        rid = getResources().getIdentifier("backButton", "id", getPackageName());
        backButton = findViewById(rid);
        backButton.setOnClickListener(backButtonListener);

        rid = getResources().getIdentifier("reloadButton", "id", getPackageName());
        reloadButton = findViewById(rid);
        reloadButton.setOnClickListener(reloadButtonListener);

        rid = getResources().getIdentifier("closeButton", "id", getPackageName());
        closeButton = findViewById(rid);
        closeButton.setOnClickListener(closeButtonListener);

        rid = getResources().getIdentifier("layoutBottom", "id", getPackageName());
        bottomLayout = findViewById(rid);

        Intent intent = getIntent();
        if (intent != null) {
            // The URL comes from the launching intent; with no extra, null is passed to loadUrl.
            String url = intent.getStringExtra(urlSetKey);
            loadUrl(url);
        }
        // The initial state has Back disabled until there is history, and the button bar visible.
        updateBackButton();
        showControllButton();
    }

    public void loadUrl(String url) {
        DotCrittercism.enterFunction();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void onBackButtonClicked() {
        DotCrittercism.enterFunction();
        // Back only navigates within WebView history and never closes the activity; use Close for
        // that.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void onReloadButtonClicked() {
        DotCrittercism.enterFunction();
        if (webView != null) {
            webView.reload();
        }
    }

    private void onCloseButtonClicked() {
        DotCrittercism.enterFunction();
        close();
    }

    private void close() {
        DotCrittercism.enterFunction();
        // The result tells the launching activity that the browser was closed normally.
        setResult(RESULT_OK);
        finish();
    }

    private void onPageFinished() {
        DotCrittercism.enterFunction();
        if (webView != null) {
            updateBackButton();
        }
    }

    private void onReceivedError(String err) {
        DotCrittercism.enterFunction();
        if (Log.isShowDebugLog()) {
            Log.w(TAG, "webView onReceivedError:" + err);
        }

        AlertDialog.Builder alertDialog;
        // The two-argument Builder constructor exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 and later the device-default light theme is used, and on API 11 to 13 Holo
            // light.
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }

        int rid = getResources().getIdentifier("network_error_title", "string", getPackageName());
        String title = getString(rid);
        rid = getResources().getIdentifier("network_error_message", "string", getPackageName());
        String message = getString(rid);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * 「戻る」ボタンの有効/無効を変更する
     */
    private void updateBackButton() {
        DotCrittercism.enterFunction();
        if (backButton != null && webView != null) {
            // Back stays enabled only while the WebView has an earlier page to return to.
            backButton.setEnabled(webView.canGoBack());
        }
    }

    /**
     * ボタン領域を非表示にする
     */
    private void hideControllButton() {
        DotCrittercism.enterFunction();
        if(bottomLayout != null) {
            // INVISIBLE, not GONE, keeps the bar's space in the layout while it is hidden.
            bottomLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ボタン領域を表示する
     */
    private void showControllButton() {
        DotCrittercism.enterFunction();
        if(bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }
}
