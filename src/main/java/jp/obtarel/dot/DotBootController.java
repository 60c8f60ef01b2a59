/*
 * Boots the hybrid game and keeps the shared static state behind it: the Cocos2d-x GL view, the
 * video controller and the two bridges. bootGame starts the content proxy and initializes the
 * platform SDK once. On internal builds it may clear storage, then it builds the game view once
 * and finally either runs the login flow or loads the start page directly. setupGameViewIfNeeded
 * sizes the web view and the GL view from getAutofitFrame, wires a chrome client that routes
 * "nativefn:" console and alert messages to native functions, and sets the user agent and cookies
 * before any page loads. The lifecycle methods forward pause, resume and destroy to the GL view,
 * Cocos2dxHelper and the video controller. They do nothing to a component that has not been
 * created yet.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformNotification;
import jp.obtarel.platform.PlatformNotificationCenterCallback;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.ServerType;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class DotBootController {
    public static int dotProcessID;         ///< DOT process id
    public static boolean dualBootProtectionFlag = false;
    private static final String TAG = "DotBootController";

    /**
     * Stays null until setupGameViewIfNeeded runs, which is why the lifecycle methods check it
     * first; runOnGLThread does not check it and needs setup to have happened.
     */
    private static TranslucentGLSurfaceView mGLView;
    private static VideoViewController videoViewController;
    private static TwitterBridge twitterBridge;
    private static GPGSDKBridge googleGameBridge;

    //****************************************************************/
    //****************************************************************/
    // Cocos2d-x関連
    /**
     * Cocos2d-xのビューとビデオを一時停止する
     */
    public static void onPause() {
        // Cocos2dxHelper is paused only when the GL view exists, keeping the helper and the view
        // in step.
        if (mGLView != null) {
            mGLView.onPause();
            Cocos2dxHelper.onPause();
        }
        if(videoViewController != null){
            videoViewController.pause();
        }
    }

    /**
     * このアプリケーションがフォアグラウンドになった場
     * 合呼び出されるメソッド
     */
    protected static void resumeCocos2dx() {
        if (mGLView != null) {
            mGLView.onResume();
            Cocos2dxHelper.onResume();
        }
        if(videoViewController != null){
            videoViewController.replay();
        }
    }
    
    /**
     * cpp側のapp deactiveに対して、nub側（JAVA）に対応する。
     */
    protected static void forceResumeCocos2dx() {
        if (mGLView != null) {
            // The renderer counts pending pauses, and the loop calls onResume once per counted
            // pause. For example, a count of 3 gives three onResume calls, followed by one
            // Cocos2dxHelper.onResume. The count is read once, before the first iteration.
            for (int i = 0, count = mGLView.getCocos2dxRenderer().getHandlePauseCount(); i < count ; ++i) {
                mGLView.onResume();
            }
            Cocos2dxHelper.onResume();
        }
        if (videoViewController != null) {
            videoViewController.replay();
        }
    }

    /**
     * コントローラーがフォアグランドになった時に呼び出されるメソッド
     */
    public static void onResume() {
        if (mGLView != null) {
            // Only reloads sound effects; the GL view itself is resumed by resumeCocos2dx or
            // forceResumeCocos2dx.
            Cocos2dxHelper.reloadEffects();
        }
    }

    /**
     * コントローラーが破棄される際に呼び出されるメソッド
     */
    public static void onDestroy() {
        if (mGLView != null) {
            Cocos2dxHelper.end();
        }
    }

    //****************************************************************/
    //****************************************************************/
    // ゲーム起動関連
    public static void bootGame(Dot dot) {
        DotQualityTracking.enterFunction();

        // Internal builds pass "username:password" from Credentials as basic auth to the proxy;
        // production builds pass an empty string.
        boolean isProduction = !Dot.INTERNAL_BUILD;
        String stBasicAuth = Dot.INTERNAL_BUILD ? Credentials.getUsername() + ":" + Credentials.getPassword() : "";
        String apiRoot = AppConfig.getCDNRoot();
        String gameServerRoot = AppConfig.makeGameServerURL("");
        String ssRoot = gameServerRoot;
        // The trailing slash is added only to a non-empty CDN root, so an empty root stays empty
        // instead of becoming "/".
        if (apiRoot.isEmpty() == false) {
            apiRoot += "/";
        }
        // Appends the static content path to ssRoot only; gameServerRoot keeps the bare server URL
        // because Java strings are immutable.
        ssRoot += AppConfig.getServerStaticContentUrl();
        CProxyManager.initialize(dot.getApplicationContext(), 
                                 AppConfig.getClientContentDirectoryPath(), 
                                 ssRoot, 
                                 isProduction, 
                                 gameServerRoot, 
                                 apiRoot, 
                                 stBasicAuth, 
                                 AppConfig.getApiEndpoint(),
                                 AppConfig.getCdnEndpoint());
        // The proxy is started before the game view is built, so the cproxy flag that
        // setupGameViewIfNeeded writes into the user agent reflects CProxyManager.isRunning()
        // after start.
        CProxyManager.start();

        Dot.setContentDirectoryPath();

        //If Ralnevan has not been initialized, this function will initialize the Ralnevan.
        initializeRalnevanIfNotYet(dot);

        // ビルドタイプが変化してたらキャッシュを消す.
        if (Dot.INTERNAL_BUILD) {
            clearStorageIfBootModeChanged(dot);
        }

        // ゲームビューがまだ設定されていないときのみ、ゲームビューを設定
        setupGameViewIfNeeded(dot);

        // Clients allowed to start login always go through Ralnevan. Otherwise only players whose
        // tutorial-end cookie is set do.
        if (AppConfig.canStartLoginFromClient()) {
            // The game view is set up before either branch, because loadURL silently skips loading
            // when the game view controller is still null.
            bootGameWithRalnevan(dot);
        } else {
            if (isTutorialDone()) {
                bootGameWithRalnevan(dot);
            } else {
                bootGameWithoutRalnevan(dot);
            }
        }
    }

    /**
     * Compares the boot mode stored in the private "boot" preferences with the current one and
     * clears platform storage on a mismatch. A first run (nothing stored) with a non-null mode
     * counts as a change. A null current mode returns early and stores nothing.
     */
    private static void clearStorageIfBootModeChanged(Dot dot) {

        DotQualityTracking.enterFunction();

        SharedPreferences prefs = dot.getSharedPreferences("boot", Context.MODE_PRIVATE);
        String lastBootMode = prefs.getString("lastBootMode", null);
        String newBootMode = AppConfig.getBootMode();

        // bootMode が設定されてなかったら何もしない
        if (newBootMode == null) {
            return;
        }

        if (!newBootMode.equals(lastBootMode)) {
            // ビルドタイプが変化してたらキャッシュを消す
            PlatformBridge.storageClear();
        }

        // 今のビルドを覚える
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastBootMode", newBootMode);
        // commit writes synchronously, so the new mode is on disk before booting continues.
        editor.commit();
    }

    /**
     * Only a tutorial-end cookie whose value is exactly "1" counts as done; a missing cookie or
     * any other value gives false.
     */
    public static boolean isTutorialDone() {
        DotQualityTracking.enterFunction();

        boolean isTutorialDone = false;
        String tutorialDone = PersistentCookie.getValueInOurDomain(AppConfig.getCookieNameOfTutorialEnd());
        if ((tutorialDone != null) && tutorialDone.equals("1")) {
            isTutorialDone = true;
        }
        return isTutorialDone;
    }

    private static void initializeRalnevanIfNotYet(final Dot appController) {
        DotQualityTracking.enterFunction();
        // Initialization runs only while PlatformProxy reports itself uninitialized, so later
        // bootGame calls skip it. If the package lookup throws, the exception is printed and
        // platformInitialize is never reached.
        if (!PlatformProxy.isInitialized()) {
            //初期化
            try {
                ServerType serverType = AppConfig.isRalnevanSandbox() ? ServerType.SERVERTYPE_SANDBOX : ServerType.SERVERTYPE_PRODUCTION;
                String packageName = appController.getPackageName();
                PackageInfo packageInfo = appController.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                Bundle data = MetaDataUtils.getAppMetaData(appController);
                
                // The metadata may hold appId as a string or as an integer. When it is absent in
                // both forms, Bundle.getInt returns 0 and appId becomes "0".
                String appId = data.getString("appId");
                if (appId == null) {
                    appId = String.valueOf(data.getInt("appId"));
                }
                PlatformProxy.platformInitialize(appController, data.getInt("region"), serverType, String.valueOf(packageInfo.versionCode), appId, AppConfig.getConsumerKey(), AppConfig.getConsumerSecret(), false);
                
                // Registers a logout observer that hands every platform logout to
                // DotLoginSession.didLogout with the same activity.
                PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback() {
                    @Override
                    public void onPlatformNotificationReceived(PlatformNotification notification) {
                        DotLoginSession.didLogout(appController);
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static void bootGameWithRalnevan(Dot dot) {
        DotQualityTracking.enterFunction();
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
    }
    
    public static void bootGameWithoutRalnevan(Dot dot){
        DotQualityTracking.enterFunction();
        loadURL(dot, AppConfig.getStartPageURL());
    }

    public static void loadURL(Dot dot, String url) {
        DotQualityTracking.enterFunction();
        // A null or empty URL is ignored. Otherwise running web view animations are destroyed
        // before the load, and the load is skipped when no game view controller exists.
        if (url != null && !url.isEmpty()) {
            PlatformProxyUtil.mWebViewClient.destroyAllAnimation();
            if (dot.getGameViewController() != null) {
                dot.getGameViewController().loadURL(url);
            }
        }
    }
    
    /**
     * Fits the design aspect ratio inside the screen and centers it. Example: design 640x1136 on a
     * 1080x1920 screen gives scale = min(1.6875, 1.690) = 1.6875, width 1080 and height 1917. With
     * density 2.625 on KitKat or later, the width is 411.43 dp with a remainder, so it is rounded
     * up to 412. viewScale becomes 412/640 = 0.64375 and height becomes (int)(1136*0.64375*2.625)
     * = 1919. The offsets are left 0 and top 0.
     */
    public static Dot.AutofitFrame getAutofitFrame(){
        Dot.AutofitFrame frame = new Dot.AutofitFrame();
        
        // 設定されたアスペクト比でオートフィットする.
        float designWidth = ScreenUtils.getAspectRatio().designWidth;
        float designHeight = ScreenUtils.getAspectRatio().designHeight;
        float screenWidth = ScreenUtils.getScreenWidth();
        float screenHeight = ScreenUtils.getScreenHeight();
        // Taking the smaller ratio keeps the whole design visible and leaves bars on the other
        // axis.
        float scale = Math.min( screenWidth / designWidth, screenHeight / designHeight );

        frame.viewRect.width = (int) ( designWidth * scale );
        frame.viewRect.height = (int) ( designHeight * scale );
        frame.viewScale = frame.viewRect.width / designWidth;

        // From KitKat on, viewScale is expressed per density-independent pixel rather than per
        // physical pixel. The width is converted to dp and rounded up when it is not whole, the
        // scale is truncated to 5 decimals, and only the height is recomputed; viewRect.width
        // keeps its earlier pixel value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
            float screenDensity = ScreenUtils.getScreenDensity();
            float tempWidth = frame.viewRect.width/screenDensity;
            float fPart = frame.viewRect.width % screenDensity;
            if(fPart != 0.0f)
            {
                tempWidth = new BigDecimal(String.valueOf(tempWidth)).setScale(0, RoundingMode.CEILING).floatValue();
            }
            frame.viewScale = tempWidth/designWidth;
            frame.viewScale = new BigDecimal(String.valueOf(frame.viewScale)).setScale(5, RoundingMode.DOWN).floatValue();
            frame.viewRect.height = (int)(designHeight * frame.viewScale * screenDensity);
        }
        // Centers the frame; the int casts truncate, so an odd leftover pixel ends up on the right
        // or bottom.
        frame.viewRect.left = (int)((screenWidth - frame.viewRect.width) / 2);
        frame.viewRect.top = (int)((screenHeight - frame.viewRect.height) / 2);
        
        return frame;
    }
    
    public static ViewGroup.LayoutParams createAutofitLayoutParams(Dot.AutofitFrame autofitFrame){
        // The same absolute-position rectangle is used for the GL view and the video layer, so
        // both line up exactly with the game frame.
        return new WGFAbsoluteLayout.LayoutParams( autofitFrame.viewRect.left, autofitFrame.viewRect.top, autofitFrame.viewRect.width, autofitFrame.viewRect.height );
    }

    /**
     * Writes each client-info pair as a persistent cookie, then lets PlatformProxy add its own
     * cookies on top.
     */
    private static void setClientInfoToCookie(Dot dot) {
        DotQualityTracking.enterFunction();
        final Map<String, String> map = ClientInfo.getClientInfo(dot, Dot.INTERNAL_BUILD);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            PersistentCookie.setCookie(entry.getKey(), entry.getValue());
        }

        PlatformProxy.setCookiesForPlatform(dot);
    }
    
    /**
     * Repeats the cookie steps that setupGameViewIfNeeded performs, for callers that need cookies
     * refreshed after boot.
     */
    public static void syncPersistentCookies(Dot dot) {
        PersistentCookie.loadCookies();
        setClientInfoToCookie(dot);
    }

    private static void setupGameViewIfNeeded(Dot dot) {

        DotQualityTracking.enterFunction();

        // ゲームビューが設定済みなら何もしない.
        if (dot.getGameViewController() != null) {
            return;
        }

        // 設定されたアスペクト比でオートフィットする.
        Dot.AutofitFrame autofitFrame = getAutofitFrame();
        
        Dot.gameViewController = new GameViewController(dot, autofitFrame);

        mGLView = new TranslucentGLSurfaceView(dot);
        // Puts the GL surface above the window, including the web view.
        mGLView.setZOrderOnTop(true);

        videoViewController = new VideoViewController(dot,Dot.gameViewController.getFrameView(),
                                            createAutofitLayoutParams(autofitFrame),
                                            null);
        twitterBridge = new TwitterBridge(dot);
        googleGameBridge = new GPGSDKBridge();
        // ブリッジのセットアップ.
        WGFWebView webView = dot.getGameViewController().getWebView();
        // The new DotWebViewClient receives every component created here and is stored in
        // PlatformProxyUtil.mWebViewClient. loadURL and the native-function dispatch below rely on
        // it, and it decorates the game view's own web view client.
        PlatformProxyUtil.mWebViewClient = new DotWebViewClient(dot, dot.getGameViewController(), webView, mGLView, videoViewController, twitterBridge, googleGameBridge);
        dot.getGameViewController().getWebViewClient().setDecorator(PlatformProxyUtil.mWebViewClient);
        
        // WebView用 ConsoleMessage Handler.
        webView.setWebChromeClient(new WebChromeClient() {
            // A message starting with "nativefn:" has its 9-character prefix stripped before
            // dispatch, so "nativefn:abc" dispatches "abc". Any other message, including null, is
            // not dispatched.
            private boolean dispatchIfPossible(String message) {
                if (message != null && message.indexOf("nativefn:") == 0) {
                    PlatformProxyUtil.mWebViewClient.dispatchNativeFunctions(message.substring(9));
                    return true;
                } else {
                    return false;
                }
            }


            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Dispatched messages are never logged; other messages are logged only when debug
                // logging is on. Returning true marks every console message as handled by this
                // client.
                if (!dispatchIfPossible(cm.message()) && Log.isShowDebugLog()) {
                    Log.i(TAG, cm.message() + " line " + cm.lineNumber() + " of " + cm.sourceId());
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // A dispatched alert is cancelled and consumed. A non-dispatched, non-empty alert
                // returns false, so the WebView shows its default dialog. A null or empty alert is
                // cancelled without showing anything.
                if (message != null && !message.isEmpty()) {
                    boolean dispatched = dispatchIfPossible(message);
                    if (dispatched) {
                        result.cancel();
                    }
                    return dispatched;
                } else {
                    result.cancel();
                    return true;
                }
            }
        });
        
        PackageManager pm = dot.getPackageManager();

        // Falls back to "unknown" when the package lookup fails.
        String appVersion = "unknown";
        try {
            String packageName = dot.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            appVersion = pi.versionName;      
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        String webViewPackageName = "unknown";
        String webViewVersion = "unknown";

        // The current WebView package can only be queried from Android O on; older versions report
        // "unknown" for both fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            PackageInfo webViewPI = WebView.getCurrentWebViewPackage();
            if(webViewPI != null){
                webViewPackageName = webViewPI.packageName;
                webViewVersion = webViewPI.versionName;
            }
        }

        WebSettings wvs = webView.getSettings();
        // Locale.US keeps the scale's decimal separator a dot, so the _android JSON stays
        // parseable on any device locale. %.5f matches the 5-decimal truncation done in
        // getAutofitFrame.
        wvs.setUserAgentString(String.format(Locale.US, "Kickmotor/%s (%s; Android %s; %s; Build/%s; WebView/%s/%s) _android={\"version\":%d,\"scale\":%.5f,\"cproxy\":%b}",
                               appVersion,
                               System.getProperty("os.name"), Build.VERSION.RELEASE, Build.MODEL, Build.DISPLAY,
                               webViewPackageName,
                               webViewVersion,
                               Build.VERSION.SDK_INT,
                               autofitFrame.viewScale,
                               CProxyManager.isRunning()
                               ));
        wvs.setDatabasePath(dot.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath());

        // Cookies are loaded and client info is written before any page is loaded into the web
        // view.
        PersistentCookie.loadCookies();
        setClientInfoToCookie(dot);
        
        WGFAbsoluteLayout frameView = dot.getGameViewController().getFrameView();

        // Cocos2d用のViewを用意.
        mGLView.setLayoutParams(createAutofitLayoutParams(autofitFrame));
        Cocos2dxRenderer renderer = new Cocos2dxRenderer(Dot.INTERNAL_BUILD);
        mGLView.setCocos2dxRenderer(renderer);
        frameView.addView(mGLView);
        // The custom background is applied only for a positive resource id.
        if (PlatformProxy.customBgBoarderId() > 0)
        {
            frameView.setBackgroundResource(PlatformProxy.customBgBoarderId());
        }
        Cocos2dxHelper.init(dot, dot);
        // Makes the volume keys adjust the music stream while this activity is in front.
        dot.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        // Inserting at index 0 places the game frame behind every other child of rootView.
        dot.rootView.addView(dot.getGameViewController().getFrameView(), 0);

        dot.showGLBridge(false);
    }

    public static VideoViewController getVideoViewController(){
        return videoViewController;
    }

    public static void runOnGLThread(Runnable r)
    {
        mGLView.queueEvent(r);
    }

    /**
     * Device models that are exempt from the 30 FPS cap below Honeycomb and keep 60 FPS.
     */
    private static final String[] androidSyncBugList = new String[]
    {
                // on 60FPS
                "SC-02C",
                "ISW11SC",
                "SC-05D",
                "GT-I9100",
                "SGH-T989",
                "GT-N7000",
    };
    
    /**
     * Device models that are always capped at 15 FPS, whatever their SDK version.
     */
    private static final String[] androidSlowList = new String[]
    {
                // on 15FPS
                "F-05E",
    };
    
    /**
     * Returns seconds per frame. The slow list is checked first; after that, a pre-Honeycomb model
     * not in the sync-bug list gets 1/30, and everything else gets 1/60. For example, a sync-bug
     * model on a pre-Honeycomb SDK still gets 1/60.
     */
    private static double getIntervalTime() 
    {
        String model = Build.MODEL;
        int sdk_version = Build.VERSION.SDK_INT;
        if( Arrays.asList(androidSlowList).contains(model) == true )
        {
            // 15FPSに制限
            return 1.0 / 15.0;
        }
        else if( sdk_version < Build.VERSION_CODES.HONEYCOMB && Arrays.asList(androidSyncBugList).contains(model) == false )
        {
            // 30FPSに制限
            return 1.0 / 30.0;
        }
        else
        {
            // システムデフォ
            return 1.0 / 60.0;
        }
    }
    
    public static void setAnimationInterval()
    {
        Cocos2dxRenderer.setAnimationInterval(getIntervalTime());
    }
    
    public static TwitterBridge getTwitterBridge(){
        return twitterBridge;
    }
    
    public static GPGSDKBridge getGpgsdkBridge() {
        return googleGameBridge;
    }
}
