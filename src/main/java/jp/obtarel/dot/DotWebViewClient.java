/*
 * Bridges a game page in an Android WebView with native code. The page sends newline-separated
 * commands, each a name followed by a JSON argument object. dispatchNativeFunctions runs them on
 * the handler thread: it handles video, platform SDK, purchase, social, notification and
 * system-intent commands itself and forwards any unknown name to the native engine on the GL
 * thread. Results go back as JavaScript: registerCallback queues "callCallback(id, arg);" strings,
 * and callCallback, fired by the renderer's timer, drains the queue into one script evaluated in
 * the WebView. Purchases chain createTransaction, continueTransaction and closeTransaction, which
 * share the HTTP client, the HTTP method and the progress dialog held in fields, while download
 * progress is polled from native counters by a Timer.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.adjust.Adjust;
import jp.obtarel.platform.PlatformDashboardListener;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTrackingReceiver;
import jp.obtarel.platform.PlatformTransaction;
import jp.obtarel.platform.PlatformUser;
import jp.obtarel.platform.PlatformVCBundle;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Work is split across three threads: command handling runs on the handler's thread, native engine
 * calls are queued to the GL view's thread, and script evaluation is posted to the WebView.
 * commandQueue is the hand-off point between them.
 */
public class DotWebViewClient extends WebViewClient {

	private static final String TAG = "DotWebViewClient";

	/**
	 * notifyError places these codes in the errorCode field of the purchase reply. The failed code
	 * covers network, server and SDK errors; the canceled code is used only for a user cancel in
	 * continueTransaction.
	 */
	public static int ERROR_CODE_PURCHASING_FAILED = 10002;
	public static int ERROR_CODE_PURCHASING_CANCELED = 10003;

    /**
     * Divided into 1000 to give the renderer callback interval: 1000 / 30 = 33.3, which the cast
     * truncates to 33 ms.
     */
    private static final double TIMER_FRAME_RATE = 30;

	/**
	 * Built with no Looper argument, so it posts to the looper of the thread that constructs this
	 * client, and every command in dispatchNativeFunctions runs there.
	 */
	private Handler mHandler = new Handler();
	private GameViewController mGameViewController;
	private WebView mWebView;
	private TranslucentGLSurfaceView mGLView;
	private Dot appController;
	private VideoViewController videoViewController;
	private String applicationId;
	private TwitterBridge twitterBridge;
	private GPGSDKBridge googleGameBridge;
	/**
	 * Each constructor call overwrites this, so the renderer timer drains the queue of the most
	 * recently built client.
	 */
	public static DotWebViewClient sharedDotWebViewClient;
	/**
	 * purchaseItem writes this before createTransaction starts, and closeTransaction reads it
	 * again later in the same purchase. Any value other than "POST" means GET.
	 */
	private String mRequestHttpMethod = "GET";
	/**
	 * purchaseItem replaces this with a fresh basic-auth client for each purchase.
	 * createTransaction sets its timeout and closeTransaction reuses the same client, so the
	 * two-minute timeout covers both requests.
	 */
	private AsyncHttpClient client;
	/**
	 * Receives the parsed JSON object of every "websocket" command.
	 */
	private WebSocketJSBridge wsBridge = new WebSocketJSBridge();

	/**
	 * purchaseItem or closeTransaction creates this lazily and it is reused afterwards.
	 * continueTransaction and notifyComplete dismiss it without a null check, so a purchase must
	 * have created it first.
	 */
	private ProgressDialog _dialog;
	/**
	 * Callback id registered by registerProgressDownload for the final result of a download; -1
	 * means none is pending. The handler thread writes it, and the download timer's thread reads
	 * and resets it.
	 */
	private int reportProgressResult = -1;
	/**
	 * At most one poller runs at a time. reportProgressDownload cancels any previous timer before
	 * creating a new one, and the poller clears this field itself when the download ends or fails.
	 */
	private Timer downloadTimer;

	/**
	 * registerCallback fills this from any thread (handler, timer, HTTP and SDK callbacks), and
	 * callCallback empties it. The synchronized wrapper guards each add, and callCallback locks
	 * the list explicitly while it iterates.
	 */
	private List<String> commandQueue = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * googleGameBridge must be non-null because initialize is called on it at once. The renderer
	 * callback goes through the static field rather than this instance, so it always reaches the
	 * latest client.
	 */
	public DotWebViewClient(Dot appController, final GameViewController gameViewController, WebView webView, TranslucentGLSurfaceView GLView, VideoViewController _videoViewController, TwitterBridge _twitterBridge, GPGSDKBridge _googleGameBridge) {
		super();
		sharedDotWebViewClient = this;
		this.appController = appController;
		this.mGameViewController = gameViewController;
		this.mWebView = webView;
		this.mGLView = GLView;
		this.videoViewController = _videoViewController;
		this.twitterBridge = _twitterBridge;

		this.googleGameBridge = _googleGameBridge;
		googleGameBridge.initialize(appController);

		// With a 33 ms interval, the timer callback drains queued callbacks about 30 times per
		// second.
		Cocos2dxRenderer.setWebViewInterval(
				(long) (1000 / TIMER_FRAME_RATE));
		Cocos2dxRenderer
				.setWebViewCallback(new Cocos2dxRenderer.OnTimerCallback() {
					@Override
					public void onTimeOut() {
						sharedDotWebViewClient.callCallback();
					}
				});
	}

	/**
	 * Resets the native counters to 0/0, then polls them on a Timer, first after 120 ms and then
	 * every 370 ms. Progress reports go to callbackId, and the end of the download goes to
	 * reportProgressResult if one is registered. The native total doubles as a status: -1 ends the
	 * poll with a null result, -2 reports a download failure, -3 an extraction failure, and any
	 * other value is read as a size.
	 */
	private void reportProgressDownload(final int callbackId) {
        updateCProxyDownload(0, 0);

		if (downloadTimer != null) {
			downloadTimer.cancel();
		}

        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask() {

            // Tick counter used to throttle large downloads. Starting at 2 makes the first tick
            // with progress report immediately.
            private int timerLoopCnt = 2;

            public int getTimerLoopCnt() {
                return timerLoopCnt;
            }

            public void setTimerLoopCnt(int timerLoopCnt) {
                this.timerLoopCnt = timerLoopCnt;
            }

            @Override
            public void run() {
                int total;
                int done;
                // While a video is playing, done is forced to 0. No progress is reported then, but
                // the end and failure codes are still acted on.
                if (videoViewController.getVideoState() == VideoViewController.State.STOPPED) {
                    total = getCProxyDownloadTotal();
                    done = getCProxyDownloadDone();
                } else {
                    total = getCProxyDownloadTotal();
                    done = 0;
                }

                // On the end code the timer stops itself, and the registered result callback
                // receives the argument null, i.e. "callCallback(id, null);". The result id is
                // then reset to -1 so a later end report cannot fire it again.
                if (total == -1) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    if (reportProgressResult >= 0) {
                        registerCallback(reportProgressResult, null);
                        reportProgressResult = -1;
                    }
                } else if (done > 0) {
                    // large downloads are reported only every other tick
                    if (total < (7*1024*1024) || (((total >= (7*1024*1024)) && (getTimerLoopCnt() > 1)))) {
                        // Example for a total of 7 MiB (7340032 bytes) or more. The counter starts
                        // at 2, so tick one reports and sets it to 0, then to 1. Tick two sees 1,
                        // skips, and raises it to 2. Tick three reports again. Below 7 MiB every
                        // tick with progress reports. Example payload: {"total_size":100,
                        // "downloaded_size":40}.
                        String ret = String.format(Locale.US, "{\"total_size\":%d, \"downloaded_size\":%d}", total, done);
                        registerCallback(callbackId, ret);

                        setTimerLoopCnt(0);
                    }
                    setTimerLoopCnt(getTimerLoopCnt() + 1);
                } else if (total == -2) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    if (reportProgressResult >= 0) {
                        final String errorStr = "Download failed";
                        String ret = String.format(Locale.US, "CProxy: multi_precache failed::%s", errorStr);

                        registerCallback(reportProgressResult, JSONObject.quote(ret));
                        reportProgressResult = -1;
                    }
                } else if (total == -3) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    if (reportProgressResult >= 0) {
                        final String errorStr = "Extract bundle failed";
                        String ret = String.format(Locale.US, "CProxy: multi_precache failed::%s", errorStr);
                        registerCallback(reportProgressResult, JSONObject.quote(ret));
                        reportProgressResult = -1;
                    }
                }
            }
        }, 120, 370);
    }

    /**
     * Each line of commands holds one command of the form name{json}. The name is the text before
     * the first "{", so every line must contain one or substring throws. Processing is posted to
     * mHandler, so this method returns before any command runs, and the commands then run in line
     * order.
     */
    public void dispatchNativeFunctions(final String commands) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (String nameAndArgs : commands.split("\n")) {
					String commandName = nameAndArgs.substring(0,
							nameAndArgs.indexOf("{"));
					if (commandName.equals("exitApplication")) {
						// doConfirm must be present; any value other than "true" counts as false.
						// finishApplication below passes true as the second argument instead of
						// false.
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						boolean doConfirm = args.get("doConfirm").equals("true");
						appController.exitApplication(doConfirm, false);
					} else if (commandName.equals("progressDownloadInit")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
						reportProgressDownload(callbackId);
					} else if (commandName.equals("registerProgressDownload")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						// Only stores the id. Nothing is sent to it until the poller sees an end
						// or failure code.
						reportProgressResult = Integer.parseInt(args.get("callback"));
					} else if (commandName.equals("forceLoadPath")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String url = AppConfig.makeGameServerURL(args.get("path"));
						// clearCache(true) also drops cached disk files, so the path is fetched
						// fresh from the game server.
						mWebView.clearCache(true);
						mWebView.loadUrl(url);
					} else if (commandName.equals("redrawWebView")) {
						mWebView.invalidate();
					} else if (commandName.equals("setRalnevanButtonVisible")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						if (args.get("visible").equals("true")) {
							mGameViewController.showRalnevanButton(GameViewController.CornerType.TOP_RIGHT);
						} else {
							mGameViewController.hideRalnevanButton();
						}
					} else if (commandName.equals("hideBalanceButton")) {
						mGameViewController.hideBalanceButton();
					} else if (commandName.equals("playVideo")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callbackId = Integer.parseInt(args
								.get("callback"));
						// Example: file "intro" plays "Content/lang/video/intro.m4v". The asset is
						// probed with openFd and the descriptor closed at once. If that throws
						// IOException, the native cache is asked for the same path with a leading
						// slash; an empty answer sends {"fileNotExist":true} and plays nothing.
						final String name = args.get("file") + ".m4v";
						String videoFile = "Content/lang/video/" + name;
						String fullPath = null;
						boolean fromCache = false;
						try {
							appController.getAssets().openFd(videoFile).close();
							fromCache = false;
							fullPath = videoFile;
						} catch (IOException e) {
							fullPath = getCachedFilePath("/" + videoFile);
							if (fullPath.length() == 0) {
								fromCache = false;
								fullPath = null;
								registerCallback(callbackId, "{\"fileNotExist\":true}");
							} else {
								// fromCache is true only when the path came from the native cache
								// rather than the bundled assets.
								fromCache = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							fromCache = false;
							fullPath = null;
						}
						if (fullPath != null) {
							// Background music volume is the default, and a "volume" argument,
							// parsed as a float, overrides it. The callback receives {} when the
							// controller runs the completion Runnable.
							videoViewController.setVolume(Cocos2dxHelper.getBackgroundMusicVolume());
							final String volume = args.get("volume");
							if (volume != null) {
								float v = Float.parseFloat(volume);
								videoViewController.setVolume(v);
							}
							videoViewController.playFromWebView(fullPath,
									fromCache, 0, new Runnable() {
										@Override
										public void run() {
											registerCallback(callbackId, "{}");
										}
									});
						}
					} else if (commandName.equals("stopVideo")) {
						videoViewController.stop();
					} else if (commandName.equals("pauseVideo")) {
						videoViewController.pauseFromWebview();
					} else if (commandName.equals("resumeVideo")) {
						videoViewController.replayFromWebview();
					} else if (commandName.equals("canOpenExternalURL")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String urlString = args.get("url");
						int callback = Integer.parseInt(args.get("callback"));
						appController.canOpenExternalURL(urlString, callback);
					} else if (commandName.equals("openExternalURL")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String urlString = args.get("url");
						appController.openExternalURL(urlString);
					} else if (commandName.equals("syncPersistentCookie")) {
						PersistentCookie.saveCookies();
					} else if (commandName.equals("ralnevanLogin")) {
						PlatformProxyUtil.clearLoginFlags();
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String path = args.get("path");
						String address = "";
						// An absent or empty path passes an empty address to tryLogin.
						if (path != null && !path.isEmpty())
							address = AppConfig.makeGameServerURL(path);
						String callback = args.get("callback");
						// The login callback id is stored on PlatformProxyUtil rather than
						// answered here; this branch sends no reply itself.
						if (callback != null)
							PlatformProxyUtil.LoginCallbackId = Integer.parseInt(callback);
						DotLoginSession.clearLongLivedSession();
						DotLoginSession.tryLogin(appController, address);
					} else if (commandName.equals("ralnevanLogout")) {
                        DotLoginSession.tryLogout(appController);
					} else if (commandName.equals("clearMemoryCache")) {
						mWebView.clearCache(true);
					} else if (commandName.equals("setPasteboard")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String text = args.get("text");
						// Uses android.text.ClipboardManager, which sets the text as plain text.
						ClipboardManager clip = (ClipboardManager) appController
								.getSystemService(Activity.CLIPBOARD_SERVICE);
						clip.setText(text);
					} else if (commandName.equals("checkInstalled")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String pkgName1 = args.get("packageName1");
						String pkgName2 = args.get("packageName2");
						int callbackId = Integer.parseInt(args.get("callback"));
						appController
								.checkInstalled(pkgName1, pkgName2, callbackId);
					} else if (commandName.equals("intentShare")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String text = args.get("text");
						String packageName = args.get("packageName");
						String callback = args.get("callback");
						// An absent callback is passed on as -1.
						appController.intentShare(text, packageName, callback == null ? -1 : Integer.parseInt(callback));
					} else if (commandName.equals("executeUserUpgrade")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
						PlatformProxyUtil.executeUserUpgrade(appController, callbackId);
					} else if (commandName.equals("peopleGetCurrentUser")){
						Map<String,String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
                        PlatformProxyUtil.peopleGetCurrentUser(appController, callbackId);
                    } else if (commandName.equals("callLocalNotification")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						String message = args.get("text");
						String title = args.get("title");
						String body = args.get("message");
						// badgeNumber and id must be integer strings. time is parsed as a double
						// and truncated, so "1500.9" gives 1500. The two boolean flags are false
						// unless their text is "true" in any case.
						int badgeNumber = Integer.parseInt(args.get("badgeNumber"));
						int id = Integer.parseInt(args.get("id"));
						long time = (long)Double.parseDouble(args.get("time"));
						boolean isRemoveNotify = Boolean.parseBoolean(args.get("isRemoveNotify"));
						boolean isRemoveAllNotify = Boolean.parseBoolean(args.get("isRemoveAllNotify"));

						LocalNotificationReceiver.callLocalNotification(appController, time, id, message, title, body, badgeNumber, isRemoveNotify, isRemoveAllNotify);
					} else if (commandName.equals("cancelLocalNotification")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						int id = Integer.parseInt(args.get("id"));
						LocalNotificationReceiver.cancelLocalNotification(appController, id);
					} else if (commandName.equals("setIconBadgeNumber")) {
                        // no-op
                    } else if (commandName.equals("getRemoteNotificationsEnabled")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						final int callbackId = Integer.parseInt(args.get("callback"));
						// The plain onSuccess is ignored; only the boolean variant answers. Errors
						// answer {"success":false, "enabled":false}, so the page gets a reply
						// either way.
						PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {
							@Override
							public void onSuccess() { /* NOP */}
							@Override
							public void onSuccess(boolean enabled) {
								call(true, enabled);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "getRemoteNotificationsEnabled error" + error.getDescription());
								}
								call(false, false);
							}

							private void call(boolean success, boolean enabled) {
								String json = String.format(Locale.US, "{\"success\":%b, \"enabled\":%b}", success, enabled);
								registerCallback(callbackId, json);
							}
						});


					} else if (commandName.equals("setRemoteNotificationsEnabled")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						// Any text other than "true" (ignoring case), including an absent key,
						// disables.
						Boolean enabled = Boolean.parseBoolean(args.get("enabled"));
						final int callbackId = Integer.parseInt(args.get("callback"));
						PlatformProxy.setRemoteNotificationsEnabled(enabled, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "setRemoteNotificationsEnabled error" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String json = String.format(Locale.US, "{\"success\":%b}", success);
								registerCallback(callbackId, json);
							}
						});
					} else if (commandName.equals("showBalanceButton")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						if (Log.isShowDebugLog()) Log.i("ShowBalanceButton", "input" + args.toString());
						// All four geometry values must be integer strings. A missing one makes
						// parseInt throw, and nothing in this Runnable catches it.
						int left = Integer.parseInt(args.get("left"));
						int top = Integer.parseInt(args.get("top"));
						int width = Integer.parseInt(args.get("width"));
						int height = Integer.parseInt(args.get("height"));
						WGFViewRect rect = new WGFViewRect(left,top,width,height);
						mGameViewController.showBalanceButton(rect);
					} else if (commandName.equals("purchaseItem")) {
						final Map<String, String> args = getArgsAsMap(nameAndArgs);
						// The mask view and progress dialog go up before the network check, so the
						// offline path relies on notifyError to take them down again.
						client = NetworkUtil.createAsyncHttpClientWithBasicAuth(appController);
						appController.getGameViewController()
								.addMaskView();
						if (_dialog == null) {
							_dialog = new ProgressDialog(appController);
							_dialog.setCancelable(false);
						}
						_dialog.setMessage("Creating transaction...");
						_dialog.show();

						final int callbackId = Integer.parseInt(args
								.get("callback"));
						if (! NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							// notifyError dismisses the dialog, removes the mask and sends
							// {"err":{"errorCode":10002}, "resultString":""}.
							notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "network connection is unavailable"), callbackId);
						} else {
							String createURLPath = args
									.get("create_transaction_path");
							String closeURLPath = args
									.get("close_transaction_path");
							String createURL = AppConfig
									.makeGameServerURL(createURLPath);
							String closeURL = AppConfig
									.makeGameServerURL(closeURLPath);
							// encoded billing params post to purchasing service
							final String billingParams = URLDecoder
									.decode(args.get("billing_params"));
							// method must be present. "POST" selects POST and any other value
							// selects GET, and the choice is kept in mRequestHttpMethod for both
							// transaction requests. billing_params is URL-decoded once above and
							// sent as itemData in both the create and close requests.
							String httpMethod = args.get("method");

							if (Log.isShowDebugLog()) Log.i("PurchaseItemCommand",
								"execute PurchaseItemCommand");
							mRequestHttpMethod = httpMethod
									.equals("POST") ? "POST" : "GET";
							createTransaction(createURL, closeURL,
									billingParams, callbackId);
						}
					} else if (commandName.equals("recoverPurchased")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						// recoverPurchased and getBalance answer {"success":true,"balance":"N"},
						// with the balance as a string, or success false with the quoted SDK
						// description. When offline they answer at once without calling the SDK.
						if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							PlatformProxy.recoverPurchased(appController,
									new PlatformSuccessCallback() {
										@Override
										public void onSuccess(int balance) {
											String wgfArgString = "{ \"success\":true," +
													"\"balance\":\"" + balance + "\"}";
											registerCallback(callback, wgfArgString);
										}

										@Override
										public void onError(PlatformError error) {
											String wgfArgString = "{ \"success\":false," +
													"\"reason\":" +
													JSONObject.quote(error.getDescription()) + "}";
											registerCallback(callback, wgfArgString);
										}
									});
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
									"\"reason\":\"Couldn't recover a purchased, " +
											"network unstable.\"}");
						}
					} else if (commandName.equals("getBalance")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							PlatformProxy.getBalance(appController,
									new PlatformSuccessCallback() {
										@Override
										public void onSuccess() {
										}

										@Override
										public void onSuccess(int balance) {
											String wgfArgString = "{ \"success\":true," +
													"\"balance\":\"" + balance + "\"}";
											registerCallback(callback, wgfArgString);
										}

										@Override
										public void onError(PlatformError error) {
											String wgfArgString = "{ \"success\":false," +
													"\"reason\":" +
													JSONObject.quote(error.getDescription()) + "}";
											registerCallback(callback, wgfArgString);
										}
									});
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
									"\"reason\":\"Couldn't start a game, " +
											"network unstable.\"}");
						}
					} else if (commandName.equals("showBalanceLabel")){
						// Same geometry as showBalanceButton, plus alpha, red, green and blue as
						// integers and an align string that is passed through as given.
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						if (Log.isShowDebugLog()) Log.i("ShowBalanceButton", "input" + args.toString());
						int left = Integer.parseInt(args.get("left"));
						int top = Integer.parseInt(args.get("top"));
						int width = Integer.parseInt(args.get("width"));
						int height = Integer.parseInt(args.get("height"));
						int alpha = Integer.parseInt(args.get("alpha"));
						int r = Integer.parseInt(args.get("red"));
						int g = Integer.parseInt(args.get("green"));
						int b = Integer.parseInt(args.get("blue"));
						String align = args.get("align");

						WGFViewRect rect = new WGFViewRect(left,top,width,height);
						mGameViewController.showBalanceLabel(rect,alpha,r,g,b, align);
					} else if (commandName.equals("hideBalanceLabel")) {
						mGameViewController.hideBalanceLabel();
					} else if (commandName.equals("openBankDialog")) {
						mGameViewController.openBankDialog();
					} else if (commandName.equals("ralnevanContact")) {
						PlatformProxy.platformContact();
					} else if (commandName.equals("ralnevanLegal")) {
						PlatformProxy.platformLegal();
					} else if (commandName.equals("ralnevanProfile")) {
						// Fetches the current user, then opens that user's profile. No callback id
						// is involved, so the page gets no reply from either step.
						PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {

							}

							@Override
							public void onSuccess(PlatformUser platformUser) {
								PlatformProxy.openUserProfile(appController, platformUser.getId(), new PlatformSuccessCallback() {
									@Override
									public void onSuccess() {

									}
								});
							}
						});
					} else if (commandName.equals("showCommunity")) {
						PlatformProxy.showCommunity(appController, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {

							}
						});
					} else if (commandName.equals("clientInfo")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));

						// versionMap should hold versionCode and versionName; an absent key prints
						// as null inside the quotes. marketCode and sdkVer are inserted without
						// escaping, and login is inserted as is.
						Map<String, String> versionMap = ClientInfo.getClientVersion(appController);

						String marketCode = PlatformProxy.getMarketCode();

						String json = "{ \"marketCode\":\"" + marketCode + "\"," +
								"\"login\":" + PlatformProxyUtil.Logined + ", " +
								"\"isUse16_9\":false, " +
								"\"sdkVer\":\"" + PlatformProxy.getSdkVersion() + "\", " +
								"\"verCode\":\"" + versionMap.get("versionCode") + "\", " +
								"\"verName\":\"" + versionMap.get("versionName") + "\", " +
								"\"buildVer\":\"ff-release_202208050316\"}";

						registerCallback(callbackId, json);
					} else if (commandName.equals("setIsEnableTouchEvent")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						Boolean isEnable = Boolean.parseBoolean(args.get("isEnable"));
						// The Java view's touch flag is set first. The same command line then also
						// goes to the native engine on the GL thread, as unknown commands do at
						// the end of this chain.
						mGLView.setIsEnableTouchEvent(isEnable);
						mGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								String callStackStr = callFromJavaScript(nameAndArgs);
								if (callStackStr != null && !callStackStr.isEmpty()) {
									DotQualityTracking.leaveBreadcrumbs(callStackStr);
								}
							}
						});
					} else if (commandName.equals("easylogin")) {

						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String callback = args.get("callback");
						// EasyLogin is set on both paths. With a path, login completes straight to
						// that server URL and no callback is sent. Without one, nickname, birthday
						// and gender (which must be an integer) go to easyLoginInput, and an
						// absent callback uses id 0.
						PlatformProxyUtil.EasyLogin = true;
						int callbackId = 0;
						if (callback != null)
							callbackId = Integer.parseInt(args.get("callback"));

						String path = args.get("path");
						if (path != null && !path.isEmpty()) {
							path = AppConfig.makeGameServerURL(path);
							DotLoginSession.onLoginComplete(appController, path);
						} else {
							final int finalCallbackId = callbackId;
							PlatformProxy.easyLoginInput(args.get("nickname"), args.get("birthday"),
									Integer.parseInt(args.get("gender")), new PlatformSuccessCallback() {
										@Override
										public void onSuccess() {
											// A plain onSuccess without a response is reported to
											// the page as a failure.
											String json = "{ \"success\":false}";
											registerCallback(finalCallbackId, json);
										}

										@Override
										public void onSuccess(String response) {
											// response is spliced between braces after
											// "success":true, so it must be object members such as
											// "a":1, not a complete JSON object. A successful
											// input is then followed by a login with an empty
											// address.
											String json = "{ \"success\":true," + response + "}";
											registerCallback(finalCallbackId, json);
											DotLoginSession.tryLogin(appController, "");
										}

										@Override
										public void onError(PlatformError error) {
											String json = "{ \"success\":false,\"reason\":" + JSONObject.quote(error.getDescription()) + "}";
											registerCallback(finalCallbackId, json);
										}
									});
						}

					} else if (commandName.equals("showGameView")) {
						appController.hideAndUnloadGameSplash();
					} else if (commandName.equals("setRemoteDebugLog")){
						// Switches the logger to remote output.
						Log.setDebugLogFlag(Log.printLocation.printLog_Remote);
					} else if (commandName.equals("sendAdCustomEvent")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						final String eventID = args.get("eventID");
						final int callbackId = Integer.parseInt(args.get("callback"));

						PlatformProxy.sendAdCustomEvent(eventID, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdCustomEvent error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								// The reply echoes the quoted eventID next to the success flag.
								String json = String.format(Locale.US, "{\"success\":%b, \"eventID\":%s}", success, JSONObject.quote(eventID));
								registerCallback(callbackId, json);
							}
						});
					} else if (commandName.equals("showAdIconListView")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						int frameId = Integer.parseInt(args.get("frameID"));
						String position = args.get("position");
						final int callbackId = Integer.parseInt(args.get("callback"));
						// position is passed through as given. The three ad views below share the
						// reply shape {"success":bool}.
						PlatformProxy.showAdIconListView(appController, frameId, position, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdIconListView error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String json = String.format(Locale.US, "{\"success\":%b}",success);
								registerCallback(callbackId, json);
							}
						});
					} else if (commandName.equals("hideAdIconListView")) {
						PlatformProxy.hideAdIconListView(appController);
					} else if (commandName.equals("showAdPopupDialog")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						int frameId = Integer.parseInt(args.get("frameID"));
						final int callbackId = Integer.parseInt(args.get("callback"));
						PlatformProxy.showAdPopupDialog(appController, frameId, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdPopupDialog error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String json = String.format(Locale.US, "{\"success\":%b}",success);
								registerCallback(callbackId, json);
							}
						});
					} else if (commandName.equals("showAdOfferwall")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						int frameId = Integer.parseInt(args.get("frameID"));
						final int callbackId = Integer.parseInt(args.get("callback"));
						String title = args.get("title");
						String networkError = args.get("networkError");
						String defaultError = args.get("defaultError");
						PlatformProxy.showAdOfferwall(appController, frameId, title, networkError, defaultError, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(true);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "sendAdOfferwall error:" + error.getDescription());
								}
								call(false);
							}

							private void call(boolean success) {
								String json = String.format(Locale.US, "{\"success\":%b}",success);
								registerCallback(callbackId, json);
							}
						});
					} else if (commandName.equals("websocket")) {
						// Args are parsed as a JSONObject rather than a string map, so nested
						// values keep their JSON types for the bridge. Parse errors are only
						// printed.
						try {
							wsBridge.parse(getArgsAsJSON(nameAndArgs));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (commandName.equals("setRalnevanDashboardListener")){
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						final int onOpenCallbackId = Integer.parseInt(args.get("onOpenCallback"));
						final int onDismissCallbackId = Integer.parseInt(args.get("onDismissCallback"));
						final int onErrorCallbackId = Integer.parseInt(args.get("onErrorCallback"));

						// Open and dismiss events each answer {} to their own ids. The
						// registration result goes to onErrorCallback: {"error":false} when
						// registration succeeds and {"error":true} on error.
						PlatformProxy.setPlatformDashboardListener(new PlatformDashboardListener() {
							@Override
							public void onReceiveDashboardOpen() {
								registerCallback(onOpenCallbackId, "{}");
							}

							@Override
							public void onReceiveDashboardDismiss() {
								registerCallback(onDismissCallbackId, "{}");
							}
						}, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								call(false);
							}

							@Override
							public void onError(PlatformError error) {
								if (Log.isShowDebugLog()) {
									Log.w(TAG, "addPlatformDashboardListener: " + error.getDescription());
								}
								call(true);
							}

							private void call(boolean error) {
								String json = String.format(Locale.US, "{\"error\":%b}", error);
								registerCallback(onErrorCallbackId, json);
							}
						});
					} else if (commandName.equals("resetRalnevanDashboardListener")){
						PlatformProxy.resetPlatformDashboardListener();
					} else if (commandName.equals("postToSocialService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String service = args.get("service");
						String text = args.get("text");
						String url = args.get("url");
						String imageURL = args.get("imageURL");
						final int callback = Integer.parseInt(args.get("callback"));
						// Only the "twitter" service is handled; any other value gets no reply.
						// Replies are {"done":true} on success, {"done":false, "errorCode":1} when
						// canceled and errorCode 2 on error.
						if (service.equals("twitter")) {
							TwitterBridge.showTweetDialog(appController, text, url, imageURL, new TwitterBridge.DialogCallback() {
								@Override
								public void onSuccess() {
									call(true, 0);
								}

								@Override
								public void onError() {
									call(false, 2);
								}

								@Override
								public void onCanceled() {
									call(false, 1);
								}

								private void call(boolean done, int errorCode){
									String stringArgs;
									if(errorCode == 0)
										stringArgs = String.format(Locale.US, "{\"done\":%b}", done);
									else
										stringArgs = String.format(Locale.US, "{\"done\":%b, \"errorCode\":%d}", done, errorCode);
									registerCallback(callback, stringArgs);
								}
							});
						}
					} else if (commandName.equals("storeTwitterAccessToken")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						// When a token already exists, success is answered at once without
						// authorizing.
						if (twitterBridge.hasAccessToken()) {
							registerCallback(callback, "{\"success\":true}");
						} else {
							twitterBridge.authorize(new TwitterBridge.Callback() {
								@Override
								public void onSuccess() {
									call(true);
								}

								@Override
								public void onError() {
									call(false);
								}

								private void call(boolean success) {
									String stringArgs = String.format(Locale.US, "{\"success\":%b}", success);
									registerCallback(callback, stringArgs);
								}
							});
						}
					} else if (commandName.equals("clearTwitterAccessToken")) {
						twitterBridge.clearAccessToken();
					} else if (commandName.equals("hasTwitterAccessToken")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						String stringArgs = String.format(Locale.US, "{\"hasToken\":%b}", twitterBridge.hasAccessToken());
						registerCallback(callback, stringArgs);
					} else if (commandName.equals("getTwitterScreenName")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						twitterBridge.getAccountName(new TwitterBridge.CallbackWithArgs() {
							@Override
							public void onSuccess(Object... args) {
								// A success whose first argument is not a String sends no reply.
								if( args[0] instanceof String) {
									String name = (String) args[0];
									call(true, name);
								}
							}

							@Override
							public void onError(Object... args) {
								call(false, "");
							}

							private void call(Boolean success, String name){
								String stringArg = String.format(Locale.US, "{\"success\":%b, \"name\":%s}", success, JSONObject.quote(name));
								registerCallback(callback, stringArg);
							}
						});
					} else if (commandName.equals("signInGPGService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						googleGameBridge.signIn(appController, new PlatformSuccessCallback() {
							@Override
							public void onSuccess() {
								String json = "{ \"isConnected\":true}";
								registerCallback(callback, json);
							}

							@Override
							public void onSuccess(boolean isConnected) {
								// Both success variants map onto isConnected, and an error is
								// reported as isConnected false rather than as a failure.
								String json = isConnected? "{ \"isConnected\":true}" : "{ \"isConnected\":false}";
								registerCallback(callback, json);
							}

							@Override
							public void onError(PlatformError error) {
								String json = "{ \"isConnected\":false}";
								registerCallback(callback, json);
							}
						});
					} else if (commandName.equals("signOutGPGService")) {
						googleGameBridge.signOutFromGPG();
					} else if (commandName.equals("isConnectedGPGService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						boolean isConnected = googleGameBridge.isConnected();
						String json = isConnected ? "{ \"isConnected\":true}" : "{ \"isConnected\":false}";
						registerCallback(callback, json);
					} else if (commandName.equals("openAchievementUIGPGService")) {
						googleGameBridge.openAchievementUI(appController);
					} else if (commandName.equals("unlockAchievementGPGService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String achievementId = args.get("id");

						googleGameBridge.unlockAchievement(appController, achievementId);
					} else if (commandName.equals("incrementAchievementGPGService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String achievementId = args.get("id");
						int numSteps = Integer.parseInt(args.get("numSteps"));

						googleGameBridge.incrementAchievement(appController, achievementId, numSteps);
					} else if (commandName.equals("openAllLeaderboardsUIGPGService")) {
						googleGameBridge.openAllLeaderboardsUI(appController);
					} else if (commandName.equals("openLeaderboardUIGPGService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String leaderboardId = args.get("id");

						googleGameBridge.openLeaderboardUI(appController, leaderboardId);
					} else if (commandName.equals("submitScoreGPGService")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String leaderboardId = args.get("id");
						int score = Integer.parseInt(args.get("score"));

						googleGameBridge.submitScore(leaderboardId, score);
					} else if (commandName.equals("getRemoteNotificationLog")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						String jsonString = null;

                        // status is quoted, but extras is inserted raw and must already be JSON
                        // text. The stored info is cleared after one read, so the next call
                        // answers null. Example: status "opened" with extras {"k":1} gives
                        // {"status":"opened", "extras":{"k":1}}.
                        if (appController.getRemoteNotificationInfo() != null) {
                            final String status = appController.getRemoteNotificationInfo().status;
                            final String extras =  appController.getRemoteNotificationInfo().extras;
                            jsonString = String.format(Locale.US, "{\"status\":%s, \"extras\":%s}", JSONObject.quote(status), extras);
                            appController.clearRemoteNotificationInfo();
                        }
                        registerCallback(callback, jsonString);
					} else if (commandName.equals("webViewInfo")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
						final int progress = appController.getWebViewProgress();
						final boolean call_state = appController.getCallState();
						// progress is sent as a string, and callState as a raw boolean.
						String json = "{ \"progress\":\"" + progress + "\"," +
								"\"callState\":" + call_state + "}";
						registerCallback(callbackId, json);
					} else if (commandName.equals("isNetworkEnable")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
						final boolean isNetworkEnable = NetworkUtil.isNetworkConnectedOrConnecting(appController);
						String json = isNetworkEnable ? "{ \"isConnected\":true}" : "{ \"isConnected\":false}";
						registerCallback(callbackId, json);
					} else if (commandName.equals("finishApplication")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						boolean doConfirm = args.get("doConfirm").equals("true");
						appController.exitApplication(doConfirm, true);
					} else if (commandName.equals("openPlayerInviter")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String message = args.get("message");
						String imageUrl = args.get("imageUrl");
						final int onInviteSentCallbackId = Integer.parseInt(args.get("onInvitedCallBack"));
						final int onDismissCallbackId = Integer.parseInt(args.get("onDismissCallback"));
						PlatformProxy.openPlayerInviter(message, imageUrl, new PlatformSuccessCallback() {
							@Override
							public void onInviteSent(List<String> invitedIds) {
								// Ids are joined with "," between them inside the array quotes, so
								// [a, b] gives {"invitedIds":["a","b"]}. An empty list gives [""].
								StringBuilder joinedIds = new StringBuilder();
								String json = "";
								for (String invitedId : invitedIds) {
									if (joinedIds.length() > 0)
										joinedIds.append("\",\"");
									joinedIds.append(invitedId);
								}
								json = "{ \"invitedIds\":[\"" + joinedIds.toString() + "\"]}";
								registerCallback(onInviteSentCallbackId, json);
							}

							@Override
							public void onDismiss() {
								registerCallback(onDismissCallbackId, "{}");
							}

						});
					} else if (commandName.equals("userInfo")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
						PlatformProxyUtil.peopleGetCurrentUser(appController, callbackId);
					} else if (commandName.equals("getUrlSchemeLog")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));
						// query is inserted raw and must be JSON text. A missing or empty query
						// answers null.
						Dot.UrlschemeInfo urlschemeInfo = appController.getUrlschemeInfo();
						String json = null;
						if (urlschemeInfo != null && !TextUtils.isEmpty(urlschemeInfo.query))
							json = String.format(Locale.US, "{\"query\":%s}", urlschemeInfo.query);
						registerCallback(callbackId, json);
					} else if (commandName.equals("getVCBundles")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);

						final int callbackId = Integer.parseInt(args.get("callback"));
						PlatformProxy.getVCBundles(appController,
								new PlatformSuccessCallback() {

									@Override
									public void onSuccess(int vcBundleCount, List<PlatformVCBundle> vcBundle) {
										StringBuilder jsonResult = new StringBuilder();
										jsonResult.append("{\"success\":true,\"vcBundles\":[");
										// vcBundleCount drives the loop, so it must not exceed the
										// list size. Each bundle serializes itself with
										// toJSONString.
										for (int i = 0; i < vcBundleCount; ++i) {
											if (i != 0) jsonResult.append(",");
											jsonResult.append(vcBundle.get(i).toJSONString());
										}
										jsonResult.append("]}");

										Log.i(TAG, "GETVCBUNDLES: "+jsonResult.toString());

										registerCallback(callbackId, jsonResult.toString());
									}

									@Override
									public void onError(PlatformError error) {
										String wgfArgString = "{ \"success\":false," + "\"reason\":" +
												JSONObject.quote(error.getDescription()) + "}";
										registerCallback(callbackId, wgfArgString);
									}
								});
					} else if (commandName.equals("buyVCBundle")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						final String sku = args.get("sku");
						// An empty or absent sku fails at once; otherwise an offline device fails
						// without calling the SDK. Success reports the wallet balance as a string
						// and the currency quoted.
						if (sku != null && !sku.isEmpty()) {
							if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
								PlatformProxy.buyVCBundle(appController, sku,
										new PlatformSuccessCallback() {
											@Override
											public void onSuccess(int count, String currency) {
												String wgfArgString = "{ \"success\":true," +
														"\"wallet\":{" +
														"\"balance\":\"" + count + "\"," +
														"\"currency\":" + JSONObject.quote(currency) + "}}";
												registerCallback(callback, wgfArgString);
											}

											@Override
											public void onError(PlatformError error) {
												String wgfArgString = "{ \"success\":false," +
														"\"reason\":" +
														JSONObject.quote(error.getDescription()) + "}";
												registerCallback(callback, wgfArgString);
											}
										});
							} else {
								registerCallback(callback,
										"{ \"success\":false," +
												"\"reason\":\"Couldn't get VCBundles, " +
												"network unstable.\"}");
							}
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
											"\"reason\":\"Couldn't get sku from request.\"}");
						}
					} else if (commandName.equals("launchMailer")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String title = args.get("title");
						String mailContent = args.get("mailContent");
						String recipient = args.get("recipient");
						PlatformProxy.launchMailer(appController, title,
								mailContent, recipient);
					} else if (commandName.equals("linkAccount")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						// linkAccount, loadAccount, delinkAccount and undelinkAccount share this
						// shape. The last three report newUserId and oldUserId as JSON numbers,
						// and all four use the same offline reason text.
						if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							PlatformProxy.linkAccount(appController,
									new PlatformSuccessCallback() {
										@Override
										public void onSuccess() {
											String wgfArgString = "{ \"success\":true}";
											registerCallback(callback, wgfArgString);
										}

										@Override
										public void onError(PlatformError error) {
											String wgfArgString = "{ \"success\":false," +
													"\"reason\":" +
													JSONObject.quote(error.getDescription()) + "}";
											registerCallback(callback, wgfArgString);
										}
									});
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
											"\"reason\":\"Couldn't get VCBundles, " +
											"network unstable.\"}");
						}
					} else if (commandName.equals("loadAccount")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							PlatformProxy.loadAccount(appController,
									new PlatformSuccessCallback() {
										@Override
										public void onSuccess(
												long newUserId, long oldUserId) {
											String wgfArgString = "{ \"success\":true," +
													"\"newUserId\":" + newUserId + "," +
													"\"oldUserId\":" + oldUserId + "}";
											registerCallback(callback, wgfArgString);
										}

										@Override
										public void onError(PlatformError error) {
											String wgfArgString = "{ \"success\":false," +
													"\"reason\":" +
													JSONObject.quote(error.getDescription()) + "}";
											registerCallback(callback, wgfArgString);
										}
									});
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
											"\"reason\":\"Couldn't get VCBundles, " +
											"network unstable.\"}");
						}
					} else if (commandName.equals("delinkAccount")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							PlatformProxy.delinkAccount(appController,
									new PlatformSuccessCallback() {
										@Override
										public void onSuccess(
												long newUserId, long oldUserId) {
											String wgfArgString = "{ \"success\":true," +
													"\"newUserId\":" + newUserId + "," +
													"\"oldUserId\":" + oldUserId + "}";
											registerCallback(callback, wgfArgString);
										}

										@Override
										public void onError(PlatformError error) {
											String wgfArgString = "{ \"success\":false," +
													"\"reason\":" +
													JSONObject.quote(error.getDescription()) + "}";
											registerCallback(callback, wgfArgString);
										}
									});
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
											"\"reason\":\"Couldn't get VCBundles, " +
											"network unstable.\"}");
						}
					} else if (commandName.equals("undelinkAccount")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						if (NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
							PlatformProxy.undelinkAccount(appController,
									new PlatformSuccessCallback() {
										@Override
										public void onSuccess(
												long newUserId, long oldUserId) {
											String wgfArgString = "{ \"success\":true," +
													"\"newUserId\":" + newUserId + "," +
													"\"oldUserId\":" + oldUserId + "}";
											registerCallback(callback, wgfArgString);
										}

										@Override
										public void onError(PlatformError error) {
											String wgfArgString = "{ \"success\":false," +
													"\"reason\":" +
													JSONObject.quote(error.getDescription()) + "}";
											registerCallback(callback, wgfArgString);
										}
									});
						} else {
							registerCallback(callback,
									"{ \"success\":false," +
											"\"reason\":\"Couldn't get VCBundles, " +
											"network unstable.\"}");
						}
					} else if (commandName.equals("getCurrentFacebookAccount")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						PlatformProxy.getFacebookToken(appController, new PlatformSuccessCallback() {
							@Override
							public void onSuccess(String response) {

							// The group is greedy, so it runs to the last double quote after the
							// key. For {"socialAccessToken":"abc"} the token is abc. An absent key
							// gives an empty token, which is still reported as success.
							Pattern pattern = Pattern.compile("\"socialAccessToken\":\"(.*)\"");
							Matcher matcher = pattern.matcher(response);
							String socialAccessToken = "";
							if (matcher.find()) socialAccessToken = matcher.group(1);

							String wgfArgString = "{ \"success\":true," +
										"\"socialAccessToken\":\"" + socialAccessToken + "\"}";
								registerCallback(callback, wgfArgString);
							}

							@Override
							public void onError(PlatformError error) {
								String wgfArgString = "{ \"success\":false," +
										"\"reason\":" +
										JSONObject.quote(error.getDescription()) + "}";

								registerCallback(callback, wgfArgString);
							}

						});
					} else if (commandName.equals("getCurrentGoogleAccount")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						PlatformProxy.getGoogleAccount(appController, new PlatformSuccessCallback() {
							@Override
							public void onSuccess(String response) {
								Pattern pattern = Pattern.compile("\"socialAccessToken\":\"(.*)\"");
								Matcher matcher = pattern.matcher(response);

								String socialAccessToken = "";
								if (matcher.find()) socialAccessToken = matcher.group(1);

								String wgfArgString = "{ \"success\":true," +
										"\"socialAccessToken\":\"" + socialAccessToken + "\"}";
								registerCallback(callback, wgfArgString);

							}

							@Override
							public void onError(PlatformError error) {
								String wgfArgString = "{ \"success\":false," +
										"\"reason\":" +
										JSONObject.quote(error.getDescription()) + "}";

								registerCallback(callback, wgfArgString);
							}

						});
					} else if (commandName.equals("getLanguageSetting")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));

						// The reply echoes the language quoted; setLanguageSetting below always
						// reports success.
						String language = PlatformProxy.getLanguageSetting(appController);
						String wgfArgString = "{ \"success\":true,\"language\":"
								+ JSONObject.quote(language) + "}";
						registerCallback(callback, wgfArgString);

					} else if (commandName.equals("setLanguageSetting")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						final int callback = Integer.parseInt(args.get("callback"));
						final String language = args.get("language");

						PlatformProxy.setLanguageSetting(appController, language);
						String wgfArgString = "{ \"success\":true,\"language\":"
								+ JSONObject.quote(language) + "}";
						registerCallback(callback, wgfArgString);
					} else if(commandName.equals("getStoreType")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						String callbackStr = args.get("callback");
						final int callbackId = Integer.parseInt(callbackStr);
						String store_type = PlatformProxy.getStoreType();
						// storeType is placed between quotes without escaping.
						String json = "{ \"success\":true,\"storeType\":\"" + store_type + "\"}";
						registerCallback(callbackId, json);
					}
                    else if (commandName.equals("clearUrlSchemeLog")) {
                        // The stored info is cleared before the callback check, so it is cleared
                        // even when no callback is given.
                        appController.clearUrlschemeInfo();
                        Map<String, String> args = getArgsAsMap(nameAndArgs);
                        String callbackStr = args.get("callback");
                        if((callbackStr != null) && (!callbackStr.isEmpty())) {
                        	final int callbackId = Integer.parseInt(callbackStr);
                        	String json = String.format(Locale.US, "{\"success\":true}");
                        	registerCallback(callbackId, json);
                        }
                    } else if (commandName.equals("launchExternalApplication")) {
                        Map<String, String> args = getArgsAsMap(nameAndArgs);
                        String packageName = args.get("packageName");
                        // params holds a JSON object text. getArgsAsMap parses it from its first
                        // brace, and each of its pairs becomes a string extra on the launch
                        // intent.
                        Map<String, String> params = getArgsAsMap(args.get("params"));

                        Intent intent = appController.getPackageManager().getLaunchIntentForPackage(packageName);

                        // Any failure, including a null intent, is caught and logged only when
                        // debug logging is on; the page gets no reply.
                        try {
                            // intent is null when the package is not installed
                            for (Map.Entry<String, String> e : params.entrySet()) {
                                intent.putExtra(e.getKey(), e.getValue());
                            }
                            appController.startActivity(intent);
                        } catch (Exception e) {
                            if (Log.isShowDebugLog()) {
                                Log.e(TAG, "package:" + packageName + " cannot be launched.");
                            }
                        }
                    }
                    else if (commandName.equals("openURLScheme")) {
                        Map<String, String> args = getArgsAsMap(nameAndArgs);
                        String urlScheme = args.get("url");
                        // url must be present, and an empty one does nothing. If no activity can
                        // handle the VIEW intent, startActivity throws and the catch logs it.
                        if (!urlScheme.isEmpty()) {
                            Uri uri = Uri.parse(urlScheme);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                appController.startActivity(intent);
                            } catch (Exception e) {
                                if (Log.isShowDebugLog()) {
                                    Log.e(TAG, "url:" + urlScheme + " cannot be launched.");
                                }
                            }
                        }
                    } else if (commandName.equals("setShakeListenerIsEnable")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						Boolean isEnable = Boolean.parseBoolean(args.get("isEnable"));
						// Uses the same parseBoolean rule and applies it to the shared motion
						// sensor bridge instance.
						MotionSensorBridge.getInstance().setIsEnable(isEnable);
					} else if (commandName.equals("getHardwareAccelerationSetting")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						int callbackId = Integer.parseInt(args.get("callback"));

						boolean isSet = appController.getHardwareAccelerationSetting();

						String json = "{ \"isEnabled\":" + isSet + "}";
						registerCallback(callbackId, json);

					} else if (commandName.equals("setHardwareAccelerationSetting")) {
						Map<String, String> args = getArgsAsMap(nameAndArgs);
						Boolean isEnabled = Boolean.parseBoolean(args.get("isEnabled"));

						appController.setHardwareAccelerationSetting(isEnabled);
					} else if (commandName.equals("startAdTracking")) {
                        // The tracking receiver is set up before the deep link data is sent, and
                        // the page gets {} after both have run.
                        PlatformTrackingReceiver.setup(appController);
                        PlatformTrackingReceiver.sendDeepLinkData(appController.getDeepLinkData());
                        Map<String, String> args = getArgsAsMap(nameAndArgs);
                        int callbackId = Integer.parseInt(args.get("callback"));
                        registerCallback(callbackId, "{}");
                    } else if (commandName.equals("adjustTrackEvent")) {
						final Map<String, String> args = getArgsAsMap(nameAndArgs);
						final String eventToken = args.get("eventToken");
						// For purchase events, revenue must parse as a number and currency should
						// be present; otherwise only the token is tracked.
						final Boolean isPurchaseEvent = Boolean.parseBoolean(args.get("isPurchaseEvent"));
						if (isPurchaseEvent) {
							final double revenue = Double.parseDouble(args.get("revenue"));
							final String currency = args.get("currency");
							Adjust.trackPurchaseEvent(eventToken, revenue, currency);
						} else {
							Adjust.trackEvent(eventToken);
						}
					} else if (commandName.equals("hideRalnevanUserIdLabel")) {
						appController.hideRalnevanUserIdLabel();
					} else if (commandName.equals("getLogcat")) {
						Map<String, String > args = getArgsAsMap(nameAndArgs);
						final String callbackStr = args.get("callback");

						final String logcat = Cocos2dxHelper.getLogcat();

						// result is true only when log text exists. org.json's put with a null
						// value removes the key, so a missing log gives {"result":false}. Without
						// a callback there is no reply.
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", (logcat != null));
							jsonObject.put("value", logcat);
							String json = jsonObject.toString();
							if((callbackStr != null) && (!callbackStr.isEmpty())) {
								int callbackId = Integer.parseInt(callbackStr);
								registerCallback(callbackId, json);
							}
						} catch (JSONException e) {
							if((callbackStr != null) && (!callbackStr.isEmpty())) {
								int callbackId = Integer.parseInt(callbackStr);
								String str = String.format(Locale.US, "{\"result\":false; \"value\" : \"\"; }");
								registerCallback(callbackId, str);
							}
						}
					} else if (commandName.equals("setScreenOffEnabled")) {
						Map<String,String>args = getArgsAsMap(nameAndArgs);
						Boolean isEnable = Boolean.parseBoolean(args.get("isEnable"));
						// The sense is inverted: isEnable false keeps the screen on by adding
						// FLAG_KEEP_SCREEN_ON, and true clears that flag so the screen may turn
						// off.
						if(!isEnable) {
							appController.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						} else {
							appController.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					} else {
						// Every unrecognised name is sent to the native engine as the whole line,
						// on the GL thread. A non-empty string returned by the engine is recorded
						// as a quality-tracking breadcrumb.
						mGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								String callStackStr = callFromJavaScript(nameAndArgs);
								if (callStackStr != null && !callStackStr.isEmpty()) {
									DotQualityTracking.leaveBreadcrumbs(callStackStr);
								}
							}
						});
					}
				}
			}
		});
	}

	public void setApplicationId(String appId) {
		this.applicationId = appId;
	}

	public String getApplicationId() {
		return this.applicationId;
	}

	/**
	 * Implemented natively. It takes the same name{json} line the page sent and returns a string,
	 * which callers treat as possibly null or empty.
	 */
	private static native String callFromJavaScript(String nameAndArgs);

	/**
	 * Clears every animation layer in the engine by sending a processAnimation command with a
	 * single destroyLayer step on layer "*". The call is queued to the GL thread like the other
	 * engine calls here.
	 */
	public void destroyAllAnimation() {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				String msgBuf = "processAnimation"
						+ "{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}";
				callFromJavaScript(msgBuf);
			}
		});
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		destroyAllAnimation();
		// hide ralnevan button except in service webview
		String serviceURL = "http://" + AppConfig.getGameServer();
		if (!url.startsWith(serviceURL)) {
			mGameViewController.hideRalnevanButton();
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
										  HttpAuthHandler handler, String host, String realm) {
		NetworkUtil.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	/**
	 * The argument is inserted verbatim, so it must be a valid JavaScript expression; JSON text, a
	 * quoted string and null all work. Example: registerCallback(5, "{}") queues "callCallback(5,
	 * {});". Nothing runs until the next callCallback drain.
	 */
	public void registerCallback(int callbackId, String wgfArgString) {
		String cmdString = String.format(Locale.US, "callCallback(%d, %s);", callbackId, wgfArgString);
		commandQueue.add(cmdString);
	}

	/**
	 * Drains every queued command into one guarded script, e.g. if(typeof $ !== 'undefined' &&
	 * typeof $.nativefn !== 'undefined')with($.nativefn){callCallback(5, {});}. Inside the with
	 * block, callCallback resolves to $.nativefn.callCallback. The queue is cleared before
	 * evaluation, so if the page has not defined $.nativefn, those callbacks are dropped.
	 */
	public void callCallback() {
		// This empty-queue check runs without the lock. A command added just after it is picked up
		// on the next tick.
		if (commandQueue.size() == 0)
			return;

		StringBuilder builder = new StringBuilder();
		builder.append("if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')");
		builder.append("with($.nativefn){");
		// Iterating a synchronizedList requires holding its lock. Clearing inside the same block
		// means a command added during the drain is neither lost nor sent twice.
		synchronized (commandQueue) {
			for (String cmdStr : commandQueue) {
				builder.append(cmdStr);
			}
			commandQueue.clear();
		}
		builder.append('}');
		callCallbackFromNative(builder.toString());
	}

	/**
	 * Posted to the WebView's thread. evaluateJavascript exists from KitKat (API 19); older
	 * devices load the script as a javascript: URL instead.
	 */
	public void callCallbackFromNative(final String expr) {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(expr, null);
                }
                else {
                    String url = "javascript:" + expr;
                    mWebView.loadUrl(url);
                }
			}
		});
	}

	/**
	 * Native download counters polled by reportProgressDownload; the total doubles as the status
	 * code described there.
	 */
	private static native int updateCProxyDownload(int total, int done);
	private static native int getCProxyDownloadTotal();
	private static native int getCProxyDownloadDone();
	private static native boolean setUpdatedCProxyCache(boolean status);
	private static native boolean getUpdatedCProxyCache();

	/**
	 * playVideo treats an empty result as "not cached" and any other result as a playable file
	 * path.
	 */
	public static native String getCachedFilePath(String payload);

	/**
	 * Public static wrappers over the native flag that records whether the cache was updated.
	 */
	public static boolean getCacheStatus() {
		return getUpdatedCProxyCache();
	}

	public static void setCacheStatus(boolean status) {
		setUpdatedCProxyCache(status);
	}

	/**
	 * Reads one JSON value from the first "{" onward, so the value is an object and any text after
	 * it is ignored. A string with no brace makes substring throw, which getArgsAsMap does not
	 * catch.
	 */
	private JSONObject getArgsAsJSON(String jsonString) throws JSONException {
		String jsonArgs = jsonString.substring(jsonString.indexOf("{"));
		JSONTokener tokenizer = new JSONTokener(jsonArgs);
		return (JSONObject) tokenizer.nextValue();
	}

	/**
	 * Flattens the top-level keys to strings with getString, so numbers and booleans arrive as
	 * text: {"callback":3} gives "3", and a nested object gives its JSON text. Malformed JSON is
	 * printed and yields an empty map, so the callers' get calls return null.
	 */
	private Map<String, String> getArgsAsMap(String jsonString){
		Map<String,String> pairs = new HashMap<String, String>();
		try {
			JSONObject args = getArgsAsJSON(jsonString);

			Iterator<?> keys = args.keys();
			while( keys.hasNext() ){
				String key = (String)keys.next();
				String value = args.getString(key);
				pairs.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pairs;
	}

	/**
	 * First step of a purchase. It sends itemData (the decoded billing params), plus the session
	 * accessToken when one exists, to createTransactionUrl using the method purchaseItem chose. A
	 * reply with "success":true moves on to continueTransaction with its transactionId. A false or
	 * absent success, an unparsable body or an HTTP failure all end in notifyError with code
	 * 10002.
	 */
	public void createTransaction(final String createTransactionUrl, final String closeTransactionURL,
	                              final String billingParams, final int callbackId) {
		if (Log.isShowDebugLog()) Log.i(TAG, "begin createTransaction");
		Map<String, String> params = new HashMap<String, String>();

		params.put("itemData", billingParams);

		RequestParams client_params = new RequestParams();

		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String val = params.get(key);
			client_params.put(key, val);
		}

		String accessToken = PlatformProxy.getSessionAccessToken();
		if(accessToken != null) {
			client_params.put("accessToken", accessToken);
		}

		if (Log.isShowDebugLog()) Log.i(TAG, "Url: " + createTransactionUrl);
		if (Log.isShowDebugLog()) Log.i(TAG, "params: " + params.toString());

		final String method = mRequestHttpMethod;

		final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				JSONObject json;
				String transactionId = "";
				boolean success = true;
				try {
					json = new JSONObject(content);
					// optBoolean returns false for a missing key, so a reply without "success" is
					// treated as a failure.
					success = json.optBoolean("success");
					if (!success) {
						DotWebViewClient.this.notifyError(new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_FAILED,
								"purchasing item failed"), callbackId);
						return;
					}
					transactionId = json.optString("transactionId");
					if (Log.isShowDebugLog()) Log.i(TAG, success + ":" + transactionId);
				} catch (JSONException e) {
					// Parse errors are routed through onFailure so they are reported the same way
					// as network failures.
					this.onFailure(e, "");
					e.printStackTrace();
					return;
				}
				DotWebViewClient.this.continueTransaction(transactionId, closeTransactionURL, billingParams, callbackId);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (Log.isShowDebugLog()) Log.e(TAG, error.toString());
				DotWebViewClient.this.notifyError(new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_FAILED,
						error.toString()), callbackId);
			}
		};

		// Two minutes, i.e. 120000 ms. It is set on the shared client, so closeTransaction's
		// request inherits it.
		client.setTimeout(2 * 60 * 1000);

		if (method.equals("POST")) {
			client.post(createTransactionUrl, client_params, responseHandler);
		} else {
			client.get(createTransactionUrl, client_params, responseHandler);
		}
	}

	/**
	 * Second step. It hides the progress dialog and hands the transaction id to the platform SDK
	 * to complete the payment with the user. Success moves on to closeTransaction with the id the
	 * SDK returns. Cancel and error both cancel the transaction on the platform first, then report
	 * code 10003 or 10002.
	 */
	public void continueTransaction(final String transactionID, final String closeTransactionURL, final String billingParams, final int callbackId) {
		_dialog.dismiss();
		PlatformProxy.continueTransaction(appController, transactionID,
				new PlatformSuccessCallback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onSuccess(PlatformTransaction transaction) {
						if (Log.isShowDebugLog()) {
							Log.i(TAG, "continueTransaction Success:"
									+ transaction.getId());
						}
						String transactionId = transaction.getId();
						closeTransaction(transactionId, closeTransactionURL, billingParams, callbackId);
					}

					@Override
					public void onCancel() {
						if (Log.isShowDebugLog()) {
							Log.i(TAG, "continueTransaction cancel");
						}
						cancelTransaction(transactionID);
						DotWebViewClient.this.notifyError(new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_CANCELED,
								"purchasing canceled"), callbackId);
					}

					@Override
					public void onError(PlatformError error) {
						if (Log.isShowDebugLog()) {
							Log.i(TAG, "continueTransaction Error:"
									+ error.toString());
						}
						cancelTransaction(transactionID);
						DotWebViewClient.this.notifyError(new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_FAILED,
								error.toString()), callbackId);
					}
				});
	}

	/**
	 * Third step. It shows the dialog again and sends transactionId and itemData to
	 * closeTransactionUrl, using the same client and method as the create request. A success reply
	 * is passed back whole via notifySuccess; anything else reports code 10002.
	 */
	public void closeTransaction(final String transactionID, final String closeTransactionUrl, final String billingParams, final int callbackId) {
		if (_dialog == null) {
			_dialog = new ProgressDialog(appController);
			_dialog.setCancelable(false);
		}
		_dialog.setMessage("Closing transaction...");
		_dialog.show();

		if (Log.isShowDebugLog()) Log.i(TAG, "begin closeTransaction");

		Map<String, String> params = new HashMap<String, String>();

		params.put("transactionId", transactionID);
		params.put("itemData", billingParams);

		RequestParams clientParams = new RequestParams();

		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String val = params.get(key);
			clientParams.put(key, val);
		}

		if (Log.isShowDebugLog()) Log.i(TAG, "Url: " + closeTransactionUrl);
		if (Log.isShowDebugLog()) Log.i(TAG, "Params: " + clientParams.toString());

		final String method;
		if (mRequestHttpMethod.equals("POST")) {
			method = "POST";
		} else {
			method = "GET";
		}

		final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				JSONObject json;
				boolean success = true;
				String resultstring = "";
				try {
					json = new JSONObject(content);
					success = json.optBoolean("success");

					// As in createTransaction, a missing "success" key counts as failure, and the
					// raw body becomes the result only after the check passes.
					if (!success) {
						DotWebViewClient.this.notifyError(new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_FAILED,
								"purchasing item failed"), callbackId);
						return;
					}
					if (Log.isShowDebugLog()) Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
					resultstring = content;
				} catch (JSONException e) {
					e.printStackTrace();
					this.onFailure(e, "");
					return;
				}
				DotWebViewClient.this.notifySuccess(resultstring, callbackId);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (Log.isShowDebugLog()) Log.e(TAG, error.toString());
				DotWebViewClient.this.notifyError(new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_FAILED,
						error.toString()), callbackId);
			}
		};

		if (method.equals("POST")) {
			client.post(closeTransactionUrl, clientParams, responseHandler);
		} else {
			client.get(closeTransactionUrl, clientParams, responseHandler);
		}
	}

	/**
	 * Example: a server body {"success":true} reaches the page as {"err":null,
	 * "resultString":"{\"success\":true}"}.
	 */
	public void notifySuccess(String resultString, int callbackId) {
		notifyComplete("null", "null", resultString, callbackId);
	}

	/**
	 * Only the numeric code reaches the page. A cancel, for example, sends
	 * {"err":{"errorCode":10003}, "resultString":""}.
	 */
	public void notifyError(WGFError error, int callbackId) {
		notifyComplete(String.valueOf(error.getCode()), error.getDescription(),
				"", callbackId);
	}

	/**
	 * Ends every purchase path. It dismisses the dialog, removes the mask and refreshes the
	 * balance button before queuing the reply. The first branch is taken for the "null" literal
	 * that notifySuccess passes, and it inserts that text unquoted so err is JSON null.
	 */
	private void notifyComplete(String errorCode, String errorMsg,
	                            String resultString, int callbackId) {
		_dialog.dismiss();
		mGameViewController.removeMaskView();

		mGameViewController.updateBalanceButton();

		if (errorCode == "null") {
			String wgfArgString = String.format(Locale.US, "{\"err\":%s, \"resultString\":%s}", errorCode, JSONObject.quote(resultString));
			registerCallback(callbackId, wgfArgString);

		} else {
			String wgfArgString = String.format(Locale.US, "{\"err\":{\"errorCode\":%s}, \"resultString\":%s}", errorCode, JSONObject.quote(resultString));
			registerCallback(callbackId, wgfArgString);
		}
	}

	/**
	 * Fire and forget: the outcome is only logged, and the caller reports the purchase error
	 * whether or not the cancel succeeds.
	 */
	private static void cancelTransaction(String transactionId) {
		PlatformProxy.cancelTransaction(transactionId,
				new PlatformSuccessCallback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onSuccess(PlatformTransaction transaction) {
						if (Log.isShowDebugLog()) {
							Log.e(TAG, "canceled transation : "
									+ transaction.getId());
						}
					}

					@Override
					public void onError(PlatformError error) {
						if (Log.isShowDebugLog()) Log.e(TAG, "cancel transaction error");
					}
				});
	}

	/**
	 * token is a regular expression, and limit 0 drops trailing empty strings. For example,
	 * separate(",", "a,b,,") gives [a, b], while separate(",", ",a") gives ["", a].
	 */
	private List separate(String token, String str) {
		List my_array = new ArrayList();

		String[] s = str.split(token, 0);
		for (int i = 0; i < s.length; i++) {
			my_array.add(s[i]);
		}
		return my_array;
	}
}
