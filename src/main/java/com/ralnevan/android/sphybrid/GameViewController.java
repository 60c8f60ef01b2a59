/*
 * Builds the game's view tree inside an absolute layout and keeps the handles to its overlays. The
 * constructor creates the frame view and a WebView sized to the autofit frame. The WebView's
 * GameWebViewClient forwards each callback to a decorator that is set later. The platform button,
 * balance button, balance label and mask are each created on their first show and reused after
 * that. Hiding sets them to GONE; only the mask is actually removed from the frame. Balance
 * figures arrive asynchronously from PlatformProxy. destroy clears the WebView and every overlay
 * handle, so later calls only touch views that are no longer attached.
 */
package com.ralnevan.android.sphybrid;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformBalanceButton;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * Owns the game's views: a full-screen frame view whose children sit at the autofit frame (the
 * WebView here, the GL and video views added by DotBootController), the platform button, the
 * balance button and label, and the mask view that blocks touches during a purchase.
 * Rects from the page are in design (DOT) coordinates and are converted to screen pixels.
 */
public class GameViewController {
	private static final String TAG = "GameViewController";

	/** Edge length of the platform button, in dp. */
	private static final int RALNEVAN_BUTTON_SIZE_DP = 40;

	public enum CornerType {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	/**
	 * Serves as the Context for every view and dialog created here, and as the host passed to
	 * every PlatformProxy call.
	 */
	private Dot appController;
	/**
	 * Its viewRect is used directly as a screen rect. Rects sent by the page are converted from
	 * design units before use.
	 */
	private Dot.AutofitFrame autofitFrame;
	private WGFAbsoluteLayout frameView;
	private WGFWebView webView;
	private GameWebViewClient webViewClient;
	private ImageButton ralnevanButton;
	private PlatformBalanceButton balanceButton;
	private TextView balanceLabel;
	/**
	 * The overlay handles are null until their first show and again after destroy. Show and hide
	 * methods check for null before using them.
	 */
	private View maskView;

	public GameViewController(Dot appController, Dot.AutofitFrame autofitFrame) {
		this.appController = appController;
		this.autofitFrame = autofitFrame;

		frameView = new WGFAbsoluteLayout(appController);
		frameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		webView = new WGFWebView(appController);
		webViewClient = new GameWebViewClient();
		webView.setWebViewClient(webViewClient);
		// Takes layout params from a copy of the autofit rect, so the WebView starts out covering
		// exactly the autofit frame.
		webView.setLayoutParams(autofitFrame.viewRect.clone().getLayoutParams());
		frameView.addView(webView);
	}

	public WGFAbsoluteLayout getFrameView() {
		return frameView;
	}

	public WGFWebView getWebView() {
		return webView;
	}

	public GameWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public void loadURL(String url) {
		if (Log.isShowDebugLog()) Log.i(TAG, "loadURL " + url);
		// webView is null after destroy, and then the call only logs.
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Stops and releases the WebView and empties the frame view. The controller is unusable
	 * afterwards.
	 */
	public void destroy() {
		if (webView != null) {
			webView.stopLoading();
			// Swaps in a plain client after stopping the load, so callbacks fired during teardown
			// no longer reach GameWebViewClient or its decorator.
			webView.setWebViewClient(new WebViewClient());
			frameView.removeView(webView);
			webView.destroy();
			webView = null;
		}
		// Drops the decorator so that any callback still arriving on this client takes the plain
		// WebViewClient path.
		webViewClient.setDecorator(null);
		frameView.removeAllViews();
		// Detaches the frame from whatever parent holds it, normally the activity's content view.
		ViewGroup parent = (ViewGroup) frameView.getParent();
		if (parent != null) {
			parent.removeView(frameView);
		}
		ralnevanButton = null;
		balanceButton = null;
		balanceLabel = null;
		maskView = null;
	}

	/**
	 * Shows the platform button in the given corner of the autofit frame. Tapping it opens the
	 * platform's community screen.
	 */
	public void showRalnevanButton(CornerType corner) {
		// The button is built and added once. Later calls only move it to the requested corner and
		// show it again.
		if (ralnevanButton == null) {
			ralnevanButton = new ImageButton(appController);
			ralnevanButton.setImageResource(android.R.drawable.ic_menu_info_details);
			ralnevanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlatformProxy.showCommunity(appController, new PlatformSuccessCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError(PlatformError error) {
							Log.w(TAG, "showCommunity error:" + error.getDescription());
						}
					});
				}
			});
			frameView.addView(ralnevanButton);
		}
		// Converts 40 dp to pixels; for example, a density of 2.0 gives 80 px.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RALNEVAN_BUTTON_SIZE_DP,
				appController.getResources().getDisplayMetrics());
		WGFViewRect frame = autofitFrame.viewRect;
		int left = frame.left;
		int top = frame.top;
		// For a right-hand corner the button is flush with the frame's right edge: with left 0,
		// width 1080 and size 80, left becomes 1000. Top corners keep frame.top.
		if (corner == CornerType.TOP_RIGHT || corner == CornerType.BOTTOM_RIGHT) {
			left = frame.left + frame.width - size;
		}
		if (corner == CornerType.BOTTOM_LEFT || corner == CornerType.BOTTOM_RIGHT) {
			top = frame.top + frame.height - size;
		}
		ralnevanButton.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(left, top, size, size));
		ralnevanButton.setVisibility(View.VISIBLE);
		// Raised above any views added to the frame after it, such as the GL and video views.
		ralnevanButton.bringToFront();
		frameView.requestLayout();
	}

	public void hideRalnevanButton() {
		if (ralnevanButton != null) {
			ralnevanButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the balance button over the page at rect (design coordinates). Tapping it opens the
	 * bank dialog.
	 */
	public void showBalanceButton(WGFViewRect rect) {
		// The tap target is a transparent ImageButton, so only the page's own artwork shows
		// beneath it.
		if (balanceButton == null) {
			ImageButton button = new ImageButton(appController);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBankDialog();
				}
			});
			balanceButton = new PlatformBalanceButton(button);
			frameView.addView(balanceButton.Button);
		}
		// The rect is converted on a clone, so the caller's rect stays in design units.
		balanceButton.setLayoutParams(rect.clone().convertDOTtoScreenSize().getLayoutParams());
		balanceButton.setClickable(true);
		balanceButton.setVisibility(View.VISIBLE);
		balanceButton.Button.bringToFront();
		balanceButton.update();
		frameView.requestLayout();
	}

	public void hideBalanceButton() {
		if (balanceButton != null) {
			balanceButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the balance button and, while it is shown, the balance label's number.
	 */
	public void updateBalanceButton() {
		if (balanceButton != null) {
			balanceButton.update();
		}
		// A hidden label is skipped, so no balance request is made for a label that nobody can
		// see.
		if (balanceLabel != null && balanceLabel.getVisibility() == View.VISIBLE) {
			updateBalanceLabel();
		}
	}

	/**
	 * Shows the player's balance at rect (design coordinates) in the colour (alpha, r, g, b),
	 * aligned "left", "center" or "right" (anything else is left).
	 */
	public void showBalanceLabel(WGFViewRect rect, int alpha, int r, int g, int b, String align) {
		if (balanceLabel == null) {
			balanceLabel = new TextView(appController);
			balanceLabel.setBackgroundColor(Color.TRANSPARENT);
			balanceLabel.setSingleLine(true);
			frameView.addView(balanceLabel);
		}
		// Converted on a copy. The text size below follows the converted height: a label 50 px
		// tall gets 40 px text.
		WGFViewRect screenRect = rect.clone().convertDOTtoScreenSize();
		balanceLabel.setLayoutParams(screenRect.getLayoutParams());
		balanceLabel.setTextColor(Color.argb(alpha, r, g, b));
		// The text fills most of the label's height.
		balanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenRect.height * 0.8f);
		// Null or any unknown value for align leaves left alignment; vertical centring applies in
		// every case.
		int horizontal = Gravity.LEFT;
		if ("center".equals(align)) {
			horizontal = Gravity.CENTER_HORIZONTAL;
		} else if ("right".equals(align)) {
			horizontal = Gravity.RIGHT;
		}
		balanceLabel.setGravity(horizontal | Gravity.CENTER_VERTICAL);
		balanceLabel.setVisibility(View.VISIBLE);
		balanceLabel.bringToFront();
		frameView.requestLayout();
		// The balance request is asynchronous, so the label keeps its previous text until the
		// answer arrives.
		updateBalanceLabel();
	}

	public void hideBalanceLabel() {
		if (balanceLabel != null) {
			balanceLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the player's balance from the platform in a dialog, or the platform's error.
	 */
	public void openBankDialog() {
		// The callback has two onSuccess forms, and only the one that takes the balance as an int
		// shows anything. An error's description appears in the same dialog.
		PlatformProxy.getBalance(appController, new PlatformSuccessCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onSuccess(int balance) {
				showBankDialog(String.valueOf(balance));
			}

			@Override
			public void onError(PlatformError error) {
				Log.w(TAG, "openBankDialog error:" + error.getDescription());
				showBankDialog(error.getDescription());
			}
		});
	}

	/**
	 * Covers the frame with a transparent view that takes every touch, so the page cannot be
	 * used while a purchase runs. Adding it twice keeps one mask.
	 */
	public void addMaskView() {
		if (maskView == null) {
			maskView = new View(appController);
			maskView.setBackgroundColor(Color.TRANSPARENT);
			// Being clickable makes the view consume every touch, so nothing reaches the WebView
			// or the buttons beneath it.
			maskView.setClickable(true);
			maskView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// addView throws if the child already has a parent, so a mask that is still attached is
		// not added again.
		if (maskView.getParent() == null) {
			frameView.addView(maskView);
		}
		// Raised again on each call, so a mask that was already attached still ends up above
		// overlays added after it.
		maskView.bringToFront();
		frameView.requestLayout();
	}

	public void removeMaskView() {
		// The mask is detached but kept, and the next addMaskView reattaches the same view.
		if (maskView != null && maskView.getParent() != null) {
			frameView.removeView(maskView);
		}
	}

	private void updateBalanceLabel() {
		PlatformProxy.getBalance(appController, new PlatformSuccessCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onSuccess(int balance) {
				// The answer can arrive after destroy has cleared balanceLabel, and then it is
				// dropped.
				if (balanceLabel != null) {
					balanceLabel.setText(String.valueOf(balance));
				}
			}

			@Override
			public void onError(PlatformError error) {
				Log.w(TAG, "getBalance error:" + error.getDescription());
				if (balanceLabel != null) {
					// On a failed request the label is emptied rather than left showing an old
					// figure.
					balanceLabel.setText("");
				}
			}
		});
	}

	private void showBankDialog(String message) {
		// The title is fixed; the message is either the balance or the platform's error
		// description.
		new AlertDialog.Builder(appController)
				.setTitle("Balance")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * The WebView's client. It hands every callback on to the decorator (DotWebViewClient) and
	 * behaves as a plain WebViewClient while none is set.
	 */
	public static class GameWebViewClient extends WebViewClient {
		/**
		 * Null until a decorator is set, and again after destroy. While it is null, every callback
		 * falls through to WebViewClient's default behaviour.
		 */
		private WebViewClient decorator;

		public void setDecorator(WebViewClient decorator) {
			this.decorator = decorator;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For a URL, the decorator's answer decides whether the WebView loads it itself.
			return decorator != null ? decorator.shouldOverrideUrlLoading(view, url)
					: super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return decorator != null ? decorator.shouldOverrideUrlLoading(view, request)
					: super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Void callbacks go either to the decorator or to super, never to both.
			if (decorator != null) decorator.onPageStarted(view, url, favicon);
			else super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (decorator != null) decorator.onPageFinished(view, url);
			else super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if (decorator != null) decorator.onLoadResource(view, url);
			else super.onLoadResource(view, url);
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			if (decorator != null) decorator.onPageCommitVisible(view, url);
			else super.onPageCommitVisible(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return decorator != null ? decorator.shouldInterceptRequest(view, url)
					: super.shouldInterceptRequest(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return decorator != null ? decorator.shouldInterceptRequest(view, request)
					: super.shouldInterceptRequest(view, request);
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			if (decorator != null) decorator.onTooManyRedirects(view, cancelMsg, continueMsg);
			else super.onTooManyRedirects(view, cancelMsg, continueMsg);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (decorator != null) decorator.onReceivedError(view, errorCode, description, failingUrl);
			else super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (decorator != null) decorator.onReceivedError(view, request, error);
			else super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			if (decorator != null) decorator.onReceivedHttpError(view, request, errorResponse);
			else super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			if (decorator != null) decorator.onFormResubmission(view, dontResend, resend);
			else super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			if (decorator != null) decorator.doUpdateVisitedHistory(view, url, isReload);
			else super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// With no decorator, the default WebViewClient cancels the load when an SSL error
			// occurs.
			if (decorator != null) decorator.onReceivedSslError(view, handler, error);
			else super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
			if (decorator != null) decorator.onReceivedClientCertRequest(view, request);
			else super.onReceivedClientCertRequest(view, request);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (decorator != null) decorator.onReceivedHttpAuthRequest(view, handler, host, realm);
			else super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return decorator != null ? decorator.shouldOverrideKeyEvent(view, event)
					: super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			if (decorator != null) decorator.onUnhandledKeyEvent(view, event);
			else super.onUnhandledKeyEvent(view, event);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (decorator != null) decorator.onScaleChanged(view, oldScale, newScale);
			else super.onScaleChanged(view, oldScale, newScale);
		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			if (decorator != null) decorator.onReceivedLoginRequest(view, realm, account, args);
			else super.onReceivedLoginRequest(view, realm, account, args);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// With no decorator, super returns false, which lets the platform end the app when the
			// WebView's renderer process dies.
			return decorator != null ? decorator.onRenderProcessGone(view, detail)
					: super.onRenderProcessGone(view, detail);
		}

		@Override
		public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType,
				SafeBrowsingResponse callback) {
			if (decorator != null) decorator.onSafeBrowsingHit(view, request, threatType, callback);
			else super.onSafeBrowsingHit(view, request, threatType, callback);
		}
	}
}
