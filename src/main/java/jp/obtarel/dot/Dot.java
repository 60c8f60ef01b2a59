/*
 * Hosts a Cocos2d-x game and its WebView game controller in one full-screen activity. It routes
 * Android lifecycle events, activity results, notification and URL-scheme intents and web-page
 * callbacks between them. onCreate first guards against a second instance in the same process and
 * checks for GLES 2.0. It then sets up cookies, the root FrameLayout and Firebase messaging.
 * showSplash adds the splash and then either asks for a boot mode or boots directly through
 * DotBootController. The static fields appController, currentActivity, gameViewController and
 * urlschemeInfo are shared state that helper classes reach through getAppController and the static
 * accessors.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformTrackingReceiver;

import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Acts as the Cocos2dxHelper listener, so the engine's dialog, edit-box and GL-thread requests
 * arrive at the overrides below.
 */
public class Dot extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Asset loaded as the splash background, both by showSplash and by the service-ended branch of
     * onStart.
     */
    private static final String GAME_SPLASH_IMAGE = "game_splash.png";

    /**
     * Compile-time switch. When true, showSplash opens the boot mode selector and onCreate keeps
     * debug logging; when false, the production boot mode is forced and logging is turned off.
     */
    public static final boolean INTERNAL_BUILD = false;
    /**
     * The deal native library is loaded only when this is true, which is the case whenever
     * INTERNAL_BUILD is false.
     */
    private static boolean isEnableDeAL = ! INTERNAL_BUILD;

    static {
        // Runs once when the class is initialized, before any of the native methods declared below
        // can be called: the platform library first, then deal if enabled, then game.
        PlatformProxy.loadLibrary();
        if (isEnableDeAL) {
            System.loadLibrary("deal");
        }
        System.loadLibrary("game");
    }

    public static final int TITLE_VIEW_TIME = 3000;
    public ViewGroup rootView = null;
    public  GameSplashScreen gameSplash = null;
    /**
     * Static so the helper classes see the same controller. onDestroy destroys and clears it, and
     * the null checks throughout cover the time before it is set.
     */
    public static GameViewController gameViewController = null;
    public TextView ralnevanUserIdTextView = null;

    /**
     * One receiver instance, so onResume, onPause and the receiver itself register and unregister
     * the same object.
     */
    private UnLockReceiver receiver = new UnLockReceiver();

    /**
     * Holder pairing a view rectangle with a scale factor.
     */
    public static class AutofitFrame {
        public WGFViewRect viewRect = new WGFViewRect();
        public float viewScale;
    }

    /**
     * Request codes keep results apart in onActivityResult; they must differ from one another.
     */
    private final static int WEB_BROWSER_REQUEST_CODE = 8008;
    private static final int BOOT_MODE_SELECTOR_REQUEST_CODE = 8007;
    private static final String TAG = "Dot";
    /**
     * Created with the activity, so it posts to the main thread; used for the delayed
     * navigation-bar hide.
     */
    private final Handler handler = new Handler();
    /**
     * Set once the platform accepts this activity as its remote notification listener, so the
     * launch intent is handled as a notification at most once per instance.
     */
    private boolean started = false;
    private static Dot appController;
    /**
     * Built in onCreate; showEditTextDialog posts to it, so engine edit-box requests must not come
     * earlier.
     */
    private Cocos2dxHandler mHandler = null;
    /**
     * True from onPause until the next onResume.
     */
    private boolean isPaused = false;
    /**
     * Read by handleIntent to label a notification launch as background rather than notrunning.
     */
    private boolean wasSentToOS = false;
    /**
     * Filled by handleIntent and nulled by clearRemoteNotificationInfo; null means no notification
     * launch is pending.
     */
    private RemoteNotificationInfo notificationInfo = null;

    /**
     * Guards showSplash against adding a second splash and booting twice; onStart's service-ended
     * branch sets it too.
     */
    private boolean isSplashShown = false;
    /**
     * Static, so URL-scheme data survives activity recreation inside the same process.
     */
    private static UrlschemeInfo   urlschemeInfo     = null;

    private static final String SHOWING_SETTINGS_KEY = "Showing settings";
    /**
     * Key and default for the "boot" preferences file; a missing entry counts as enabled.
     */
    private static final String USEHARDWAREACCELERATION_STORAGE_KEY = "currentHardwarePrefKey";
    private static final boolean DEFAULT_HARDWAREPREF = true;
    /**
     * -1 means no share is waiting. intentShare sets it, and onActivityResult reads and resets it.
     */
    private int intentShareCallbackId = -1;
    private static final int INTENT_SHARE_REQUEST_CODE = 9000;

    /**
     * Data URI of the launch intent, replaced by each new intent.
     */
    private Uri deepLinkData = null;
    public static Activity currentActivity;

    /**
     * query starts empty; handleIntentFromProxyActivity overwrites it with the getquery extra,
     * which is null when that extra is absent.
     */
    public class UrlschemeInfo{
        String query      = "";

        /**
         * Same string as the literal extra key read in handleIntentFromProxyActivity.
         */
        static final String queryAccessKey      = "getquery";
    }

    /**
     * Registered for ACTION_USER_PRESENT only when onResume finds the keyguard up. On unlock it
     * removes itself and forces Cocos2d-x to resume, because onResume skipped the normal resume.
     */
    private class UnLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent receiverIntent) {
            try {
                // Unregistering first makes the receiver one-shot; unregisterReceiver throws when
                // the receiver is not registered, so that exception is ignored.
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            DotBootController.forceResumeCocos2dx();
        }
    }

    public void showSplash() {
        if (isSplashShown) {
            return;
        }
        isSplashShown = true;

        // Layout params come from DotBootController's autofit frame; the progress view stays up
        // until onPause hides it.
        gameSplash = new GameSplashScreen(this, DotBootController.createAutofitLayoutParams(DotBootController.getAutofitFrame()));
        gameSplash.loadBackground(GAME_SPLASH_IMAGE);
        gameSplash.showProgressView();
        showGameSplash();

        // Show boot mode selector
        if (INTERNAL_BUILD) {
            // Booting then waits for the selector's result in onActivityResult.
            showBootModeSelector();
        }
        // Dont show boot mode selector
        else {
            // Production fixes the boot mode string before booting. bootGame receives the static
            // controller, which is this activity once onCreate has stored it.
            AppConfig.setBootMode("production_dot_aws");
            DotBootController.bootGame(Dot.getAppController());
        }
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        if (Log.isShowDebugLog()) {
            Log.i(TAG, "onCreate called");
        }
        super.onCreate(savedInstanceState);

        // from where should log be printed
        if (!INTERNAL_BUILD) {
            // Logging is silenced before anything else logs through Log.
            Log.setDebugLogFlag(Log.printLocation.printLog_None);
        }

        DotQualityTracking.initAndStartSession(getApplication());
        DotQualityTracking.enterFunction();

        // Created before the engine can route an edit-box request to showEditTextDialog.
        mHandler = new Cocos2dxHandler(this);
        // requestWindowFeature must run before setContentView further down; requesting a feature
        // after content is set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

       // The local-notification receiver inspects the launch intent first; the return value only
       // decides whether a log line is written.
       if (LocalNotificationReceiver.fromOnCreate(this)) {
            DotQualityTracking.Log.i(TAG, "Finish LocalNotificationReceiver.fromOnCreate");
        }

        // URL-scheme data lands in the static holder before the duplicate check, so it is kept
        // even if this instance then finishes.
        handleIntentFromProxyActivity(this.getIntent());

        ActivityManager am =
                (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for this app's own process entry by name. If its pid equals the one recorded by an
        // earlier onCreate and this activity is not the task root, an instance already lives in
        // this process. This one then finishes and sets dualBootProtectionFlag, which tells
        // onDestroy to skip teardown of the shared state.
        List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
        String thisPackageName = this.getPackageName();
        for (ActivityManager.RunningAppProcessInfo p : ps) {
            if (!thisPackageName.equals(p.processName)) {
                continue;
            }
            if (DotBootController.dotProcessID == p.pid && !this.isTaskRoot()) {
                DotQualityTracking.Log.i(TAG, "Don't create an activity, when it've already created.");
                finish();
                DotBootController.dualBootProtectionFlag = true;
                return;
            }
            // The first instance in a process records its pid; break stops after the single
            // matching entry.
            DotBootController.dotProcessID = p.pid;
            break;
        }

        // Static references are set once this instance stays, before the boot and login helpers
        // reach this activity through them.
        currentActivity = this;
        appController = this;

        // Login state is static, so it is reset for each new instance and an earlier instance's
        // login does not carry over.
        PlatformProxyUtil.loginSuccess = false;
        PlatformProxyUtil.Logined = false;
        PlatformProxyUtil.LoginCallbackId = 0;

        // A device without GLES 2.0 finishes here, before any view or cookie setup.
        if (!detectOpenGLES20()) {
            DotQualityTracking.Log.i("activity", "don't support gles2.0");
            finish();
            return;
        }

        // load a settings
        AppConfig.init(this);
        // getHardwareAccelerationSetting reads appController and consults AppConfig, so both must
        // be set up above it. The window flag is applied only here, at creation.
        if (getHardwareAccelerationSetting()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        ScreenUtils.init(this);

        // set up the cookie
        CookieSyncManager.createInstance(this);
        // createInstance on the line above must come first: CookieSyncManager.getInstance in
        // onPause, onResume and onStop throws when no instance was created. At startup cookies are
        // accepted and expired ones are dropped.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeExpiredCookie();

        // save the context for cookie data.
        PlatformBridge.context = this.getApplicationContext();
        // Storing the application context keeps these static fields from holding on to this
        // activity.
        PersistentCookie.context = this.getApplicationContext();

        //-----
        // create the initial view.
        //-----
        rootView = new FrameLayout(this);
        // The black FrameLayout is the container that the splash, the user-id label and other
        // views are added to.
        rootView.setBackgroundColor(Color.BLACK);
        setContentView(rootView);

        // The launch intent counts as a notification launch only when the platform registers this
        // activity as the listener; otherwise started stays false.
        if (!started) {
            if (PlatformProxy.setRemoteNotificationListener(this)) {
                handleIntent(this.getIntent());
                started = true;
            }
        }

        // The token fetch is asynchronous, and its result only logs success or failure; the token
        // is not kept here.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
    
                    Log.i(TAG, "FCM Token received");
                }
            });

        // subscribe to the topic named after the default notification channel id resource
        String channel_id = getString(getResources().getIdentifier(
            "default_notification_channel_id",
            "string",
            getPackageName()));
        
        // The topic name comes from a string resource looked up by name. The resource must exist,
        // since getString with the 0 id of a failed lookup throws.
        FirebaseMessaging.getInstance().subscribeToTopic(channel_id);

        // Pairs with the enterFunction call at the top of onCreate.
        DotQualityTracking.exitFunction();

        // Runs on every layout pass of the root view; the visible frame shrinks while the soft
        // keyboard is shown. Example: a 2000-pixel root with a 1400-pixel visible frame gives a
        // difference of 600, above the 400 limit (20%), so nothing happens. Once the difference
        // drops to 400 or less, the navigation bar is hidden 500 ms later.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    int screenHeight = rootView.getRootView().getHeight();
                    int heightDiff = screenHeight - r.height();
                    if (heightDiff > screenHeight * 0.2) { // 画面の20%以上の隙間があれば、キーボードが出ていると判断
                    } else {
                        // キーボードが隠れたら 500ms 後に navigationbar を隠す
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Dot.this.hideNavigationBar();
                            }
                        }, 500);
                    }
                }
            });
        // Stored last; onNewIntent replaces it and forwards the new value to tracking.
        deepLinkData = getIntent().getData();
    }

    /**
     * Opened for a result; onActivityResult reopens it until a valid index comes back.
     */
    private void showBootModeSelector() {
        DotQualityTracking.enterFunction();
        Intent intent = new Intent(this, BootModeSelector.class);
        startActivityForResult(intent, BOOT_MODE_SELECTOR_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        DotQualityTracking.enterFunction();
        
        // The platform proxy sees every result first; when it consumes a result, none of the cases
        // below run.
        if (PlatformProxy.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode) {
            case WEB_BROWSER_REQUEST_CODE:
                return;
            case INTENT_SHARE_REQUEST_CODE:
                // The id is read and reset before branching, so a second result for the same share
                // finds -1 and is ignored.
                final int callbackId = intentShareCallbackId;
                intentShareCallbackId = -1;
                if (callbackId == -1) {
                    break;
                }
                final String result;
                // Reply JSON for the page: OK gives {"done":true}, cancel gives done false with
                // errorCode 1, and any other result code gives errorCode 2.
                if (resultCode == Activity.RESULT_OK) {
                    result = String.format(Locale.US, "{\"done\":%s}", "true");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    result = String.format(Locale.US, "{\"done\":%s, \"errorCode\":%d}",
                            "false", 1);
                } else {
                    result = String.format(Locale.US, "{\"done\":%s, \"errorCode\":%d}", "false",
                            2);
                }
                PlatformProxyUtil.callCallbackWebView(result, callbackId);
                break;
            case BOOT_MODE_SELECTOR_REQUEST_CODE:
                // Any result other than OK, such as backing out, reopens the selector, so booting
                // cannot go ahead without a choice.
                if (resultCode != RESULT_OK) {
                    showBootModeSelector();
                    return;
                }
                
                int bootModeId = -1;
                if (data != null) {
                    bootModeId = data.getIntExtra("bootMode", -1);
                }
                
                // The returned index points into the bootModes string-array resource. A missing
                // extra (-1), or an index at or past its length (for example 3 with three
                // entries), reopens the selector instead.
                int bootModeRef = getResources().getIdentifier("bootModes", "array", getPackageName());
                String[] bootModes = getResources().getStringArray(bootModeRef);
                if (bootModeId < 0 || !(bootModes.length > bootModeId)) {
                    showBootModeSelector();
                    return;
                }
                AppConfig.setBootMode(bootModes[bootModeId]);
                DotBootController.bootGame(this);
                return;

            default:
                // Unmatched codes go to the superclass and then to GPGSDKBridge.
                super.onActivityResult(requestCode, resultCode, data);
                GPGSDKBridge.onActivityResultGPG(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        DotQualityTracking.Log.i(TAG, "onPause called");

        // Flushes cookies to storage before the app goes to the background.
        CookieSyncManager.getInstance().sync();

        PlatformProxyUtil.pause(this);
        PlatformTrackingReceiver.onPause(this);

        DotLoginSession.cancel();

        if (gameSplash != null) {
            gameSplash.hideProgressView();
        }
        
        if (gameViewController != null) {
            // Cookies are saved only once a game view controller exists.
            PersistentCookie.saveCookies();
        }

        // Tells the page the app went to the background; the typeof guard makes this a no-op when
        // the page defines no kickmotor.
        this.safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationBackground) kickmotor.nativefn.androidApplicationBackground(); }");

        DotBootController.onPause();

        if (MotionSensorBridge.getInstance().isEnable()) {
            MotionSensorBridge.getInstance().onPause();
        }

        // A receiver left from a resume behind the keyguard goes; the next resume registers it
        // again while the screen is locked. Unregistering one that is not registered throws.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        super.onPause();
        // Set after super.onPause. Notification intents that arrive while paused are labelled
        // background by handleIntent.
        isPaused = true;
        setWasSentToOS(true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // An activity is paused before a new intent is delivered, so handleIntent normally sees
        // wasSentToOS true and records status background.
        LocalNotificationReceiver.fromOnNewIntent(this, intent);
        handleIntent(intent);
        deepLinkData = intent.getData();
        PlatformTrackingReceiver.sendDeepLinkData(getDeepLinkData());
    }

    /**
     * -1 means unknown: either the platform is not initialized or no controller exists. Otherwise
     * it returns the WebView's load progress, from 0 to 100.
     */
    public int getWebViewProgress() {
        if (!PlatformProxy.isInitialized()) {
            return -1;
        }
        if (gameViewController != null) {
            return gameViewController.getWebView().getProgress();
        }
        return -1;
    }

    @Override
    protected void onResume() {

        DotQualityTracking.Log.i(TAG, "Dot.onResume called");

        super.onResume();
        CookieSyncManager.getInstance().startSync();

        PlatformTrackingReceiver.onResume(this);
        
        PlatformProxyUtil.resume(this);

        // Refreshing the balance button needs both an initialized platform and a controller.
        if (PlatformProxy.isInitialized()) {
            if (gameViewController != null) {
                gameViewController.updateBalanceButton();
            }
        }

        if (this.gameSplash != null) {
            this.gameSplash.showProgressView();
        }
        
        // Runs only when kickmotor exists; inside it, falls back to
        // $.nativefn.onApplicationForeground when kickmotor lacks the foreground handler.
        this.safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationForeground) kickmotor.nativefn.androidApplicationForeground(); else $.nativefn.onApplicationForeground(); }");

        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // On a locked screen the Cocos2d-x resume waits for UnLockReceiver;
        // DotBootController.onResume below runs in both cases.
        boolean isLocked = km.inKeyguardRestrictedInputMode();

        if (isLocked) {
            //Since screen is locked, resume once the user unlocks it
            DotQualityTracking.Log.i(TAG, "Screen locked.");
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(receiver, filter);
        } else {
            //If another app is executed, this application should call resume
            DotBootController.resumeCocos2dx();
        }

        DotBootController.onResume();

        if (MotionSensorBridge.getInstance().isEnable()) {
            MotionSensorBridge.getInstance().onResume();
        }
        // Cleared last, so notification intents from now on are labelled notrunning.
        isPaused = false;
        setWasSentToOS(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, reapplies the immersive flags.
        if(hasFocus){
            hideNavigationBar();
        }
    }

    private void hideNavigationBar() {
        View decor = getWindow().getDecorView();

        // immersive mode is available from Android 4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    public void onStart() {
        DotQualityTracking.Log.i(TAG, "onStart called");
        super.onStart();

        // Compares the current time with a fixed epoch-millisecond cutoff. At or after the cutoff,
        // a splash without progress and a non-cancelable service-ended alert are shown, and
        // CProxyManager, platform login and GPGSDKBridge are never started. Before the cutoff,
        // those three start on every onStart.
        Date currentDate = new Date();
        Date endDate = new Date(1664499600000L);

        if (currentDate.compareTo(endDate) >= 0) {
            // Setting the flag keeps showSplash from adding a second splash and booting behind the
            // alert.
            isSplashShown = true;

            gameSplash = new GameSplashScreen(this, DotBootController.createAutofitLayoutParams(DotBootController.getAutofitFrame()));
            gameSplash.loadBackground(GAME_SPLASH_IMAGE);
            showGameSplash();

            gameSplash.hideProgressView();

            String packageName = Dot.this.getPackageName();

            int titleID = getResources().getIdentifier("service_ended_title", "string",
                    packageName);
            String title = getString(titleID);
            int messageID = getResources().getIdentifier("service_ended_message", "string",
                    packageName);
            String message = getString(messageID);

            // The builder uses the static appController, which onCreate set to this instance.
            AlertDialog.Builder alert = new AlertDialog.Builder(this.appController)
                    .setTitle(title).setMessage(message).setCancelable(false);
            alert.show();
        } else {
            // Paired with lingerStop in onStop and shutdown in onDestroy.
            CProxyManager.start();
            PlatformProxyUtil.excutePlatformLogin(this);
            GPGSDKBridge.onStartGPG(this);
        }


    }

    public void onStop(){
        DotQualityTracking.Log.i(TAG, "onStop called");
        CookieSyncManager.getInstance().stopSync();
        PlatformProxyUtil.stop(this);
        CProxyManager.lingerStop();
        GPGSDKBridge.onStopGPG();
        super.onStop();
    }

    @Override
    public void onRestart() {
        DotQualityTracking.Log.i(TAG, "onRestart called");
        super.onRestart();
        // Restarts the platform only for a logged-in user who has finished the tutorial, or when
        // the config lets the client start login itself.
        if (PlatformProxyUtil.Logined
                && (DotBootController.isTutorialDone() || AppConfig.canStartLoginFromClient())) {
            DotQualityTracking.Log.i(TAG, "call PlatformProxyUtil.restart(this)");
            PlatformProxyUtil.restart(this);
        }
    }

    @Override
    protected void onDestroy() {
        DotQualityTracking.Log.i(TAG, "onDestroy called");

        DotQualityTracking.enterFunction();

        // The flag is true only for a duplicate instance that finished in onCreate. That instance
        // leaves the shared controller, Cocos2d-x and the platform untouched, and clearing the
        // flag lets the next destroy run the full teardown.
        if (!DotBootController.dualBootProtectionFlag) {
            PlatformProxyUtil.loginSuccess = false;

            if (gameViewController != null) {
                gameViewController.destroy();
                gameViewController = null;
            }

            // destroy Cocos2d-x
            DotBootController.onDestroy();

            PlatformProxyUtil.destroy(this);
            CProxyManager.shutdown();
            if (PlatformProxyUtil.Logined) {
                // Once logged in, the process ends here after teardown, and super.onDestroy below
                // is not reached.
                System.exit(0);
            }
        } else {
            DotBootController.dualBootProtectionFlag = false;
        }
        super.onDestroy();
    }

    public void onLowMemory() {
        DotQualityTracking.Log.i(TAG, "onLowMemory called");
        DotQualityTracking.enterFunction();
        super.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        DotQualityTracking.enterFunction();

        PlatformTrackingReceiver.onBackPress(this);

        // Back does nothing while no WebView exists; super is never called, so back never closes
        // the activity.
        if (gameViewController == null || gameViewController.getWebView() == null) {
            return;
        }
        // On a game-server page the page handles back through $.nativefn.onBackKey. On any other
        // page the WebView goes back in its history, and with no history nothing happens.
        if (doesWebViewShowGamePage()) {
            safeInvokeJS("if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }");
        } else if (gameViewController.getWebView().canGoBack()) {
            gameViewController.getWebView().goBack();  // back to previous page
        }
    }

    @Override
    public void showDialog(final String pTitle, final String pMessage) {
        // Engine dialog requests are only logged, never shown.
        DotQualityTracking.Log.w(TAG, "Not supported: showDialog " + pTitle + " " + pMessage);
    }

    @Override
    public void showEditTextDialog(final String pTitle, final String pContent,
            final int submitTagInputMode, final int inputFlag, final int imeOptions,
            final int maxLength) {

        // The edit box is not shown directly: the request is queued as a message for mHandler to
        // handle.
        Message msg = new Message();
        msg.what = Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
        msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent, submitTagInputMode,
                inputFlag, imeOptions, maxLength);
        
        mHandler.sendMessage(msg);

    }

    @Override
    public void runOnGLThread(final Runnable pR) {

        DotBootController.runOnGLThread(pR);
    }

    public void exitApplication(final boolean showConfirm, final boolean kill) {

        DotQualityTracking.enterFunction();

        // With showConfirm, a yes/no dialog asks first and "no" only dismisses it. kill finishes
        // the activity; otherwise the task moves to the background and the process stays.
        if (showConfirm) {
            String packageName = this.getPackageName();
            String title = getResources().getString(
                    getResources().getIdentifier("exit_app_title", "string", packageName));
            String yes = getResources().getString(
                    getResources().getIdentifier("yes_button", "string", packageName));
            String no = getResources().getString(
                    getResources().getIdentifier("no_button", "string", packageName));
            String message = getResources().getString(
                    getResources().getIdentifier("exit_app_message", "string", packageName));

            final AlertDialog.Builder adb;
            // The theme is chosen by API level: device-default light from 14, holo light from 11,
            // the plain builder below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                adb = new AlertDialog.Builder(Dot.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adb = new AlertDialog.Builder(Dot.this,
                        AlertDialog.THEME_HOLO_LIGHT);
            } else {
                adb = new AlertDialog.Builder(Dot.this);
            }
            adb.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (kill) {
                                Dot.this.finish();
                            } else {
                                // move to background
                                Dot.this.moveTaskToBack(true);
                            }
                        }
                    })
                    .setNegativeButton(no, null).show();
        } else {
            if (kill) {
                this.finish();
            } else {
                // move to background
                Dot.this.moveTaskToBack(true);
            }
        }
    }

    private boolean doesWebViewShowGamePage() {

        DotQualityTracking.enterFunction();

        // A game page is any URL that begins with the game server URL built from an empty path. A
        // null URL, meaning nothing is loaded, counts as not a game page. The caller must already
        // have checked the controller for null.
        String webViewURL = gameViewController.getWebView().getUrl();
        String gameURLPrefix = AppConfig.makeGameServerURL("");
        return (webViewURL != null)
                && webViewURL.startsWith(gameURLPrefix);
    }

    /**
     * Runs script in the page by loading a javascript: URL; it does nothing when there is no
     * controller or no WebView.
     */
    public void safeInvokeJS(String js) {
        if (gameViewController == null) {
            return;
        }
        
        if (gameViewController.getWebView() == null) {
            return;
        }
        gameViewController.getWebView().loadUrl("javascript:" + js);
    }

    /**
     * Native entry points from the loaded libraries. showGL(false) hides the GL view under the
     * splash, and showGL(true) shows it again once the splash is gone.
     */
    private static native void setContentPath(String clientDir, String resourceUrl);

    private static native void purgeCachedData();

    private static native void showGL(boolean visible);

    // existence check for opengl es2.0
    private boolean detectOpenGLES20() {

        DotQualityTracking.enterFunction();

        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0; 0x30000
        // (3.0) also passes.
        return info.reqGlEsVersion >= 0x20000;
    }

    public void openExternalURL(String url) {

        DotQualityTracking.enterFunction();

        // Nothing checks whether an app can handle the URL, and startActivity throws when none
        // can; canOpenExternalURL lets the page test first.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * http and https URLs are reported openable without a lookup. Other schemes are resolved
     * against installed activities, and any exception while parsing or resolving counts as not
     * openable.
     */
    public void canOpenExternalURL(String url, int callbackID) {
        DotQualityTracking.enterFunction();
        boolean isValidURL = false;
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            isValidURL = true;
        }
        boolean externalAppExists = false;
        if (isValidURL) {
            externalAppExists = true;
        } else {
            try {
                PackageManager packageManager = this.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                externalAppExists = intent.resolveActivity(packageManager) != null;
            } catch (Exception e) {
                DotQualityTracking.Log.d(TAG, e.toString());
            }
        }

        final String result = externalAppExists ? "{canOpen:true}" : "{canOpen:false}";
        PlatformProxyUtil.callCallbackWebView(result, callbackID);
    }

    /**
     * Each argument is looked up as a package name. Example: with "a.b" installed and "c.d" not,
     * the page receives {"a.b":true, "c.d":false}.
     */
    public void checkInstalled(String scheme1, String scheme2, int callbackID) {
        DotQualityTracking.enterFunction();

        boolean result1 = checkInstalledOne(scheme1);
        boolean result2 = checkInstalledOne(scheme2);

        String result = String.format(Locale.US, "{\"%s\":%b, \"%s\":%b}", scheme1, result1, scheme2, result2);

        PlatformProxyUtil.callCallbackWebView(result, callbackID);
    }

    private boolean checkInstalledOne(String scheme) {
        DotQualityTracking.enterFunction();

        // Null or empty gives false. Otherwise getApplicationInfo throws NameNotFoundException
        // when the package is not found, which also gives false.
        if (scheme == null || scheme.isEmpty()) {
            return false;
        }

        try {
            PackageManager packageManager = this.getPackageManager();
            packageManager.getApplicationInfo(scheme, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * The chooser's result goes to the page's callback; -1 means none is waiting.
     */
    public void intentShare(String text, String packageName, int callbackId) {
        DotQualityTracking.enterFunction();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // A non-empty package name limits the share to that app; otherwise every text/plain
        // handler is offered in the chooser.
        if (packageName != null && !packageName.isEmpty()) {
            shareIntent.setPackage(packageName);
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Stored before launch. Starting a second share before the first result arrives overwrites
        // the waiting id.
        intentShareCallbackId = callbackId;
        startActivityForResult(Intent.createChooser(shareIntent, "Share with"), INTENT_SHARE_REQUEST_CODE);
    }

    /**
     * An intent to launch from the local or the remote notification.
     */
    private void handleIntent(final Intent intent) {
        // from Notification receiver.

        if (intent == null) {
            return;
        }

        // setIntent makes later getIntent calls, including the deep-link read at the end of
        // onCreate, return this intent.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (Log.isShowDebugLog()) {
                Log.i(TAG, "Intent extras is empty");
            }
            return;
        }
        if (Log.isShowDebugLog()) {
            String message = extras.getString("message");
            Log.i(TAG, "message" + message);
        }
        // Any intent with extras replaces the pending info, even one without notification fields;
        // extras is then null.
        notificationInfo = new RemoteNotificationInfo();
        
        // background when the app had been paused; notrunning otherwise, which includes the first
        // launch from onCreate.
        if (wasSentToOS) {
            notificationInfo.status = "background";
        } else {
            notificationInfo.status = "notrunning";
        }
        notificationInfo.extras = extras.getString("extras");
    }

    /**
     * An intent to launch from the urlscheme.
     */
    private void handleIntentFromProxyActivity(final Intent intent) {

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (Log.isShowDebugLog()) {
                Log.i(TAG, "Intent extras of Proxy Activity is empty");
            }
            return;
        }

        // TwitterBridge sees every intent that has extras before the query is stored.
        TwitterBridge.receiveOAuthCallback(intent);

        // The holder is created once per process and overwritten by each intent handled here.
        if( urlschemeInfo == null ) urlschemeInfo = new UrlschemeInfo();
        urlschemeInfo.query = extras.getString("getquery");

        return;
    }

    public GameViewController getGameViewController() {
        return gameViewController;
    }

    public void showGLBridge(boolean visible) {
        showGL(visible);
    }

    public void showGameSplash() {
        // gameSplash must be set before this call, as showSplash and onStart do.
        showGL(false);
        rootView.addView(gameSplash.getView());
    }

    public void hideAndUnloadGameSplash() {
        // Restores the animation interval and shows GL even when no splash exists.
        if (gameSplash != null) {
            rootView.removeView(gameSplash.getView());
            gameSplash.unloadBackground();
        }
        DotBootController.setAnimationInterval();
        showGL(true);
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setWasSentToOS(boolean wasSentToOS) {
        this.wasSentToOS = wasSentToOS;
    }

    /**
     * Null until an onCreate gets past the duplicate check; after that it is the most recent such
     * instance.
     */
    public static Dot getAppController() {
        return appController;
    }

    public static void setContentDirectoryPath() {
        // Passes the client content directory and the static content URL from AppConfig to the
        // native layer.
        setContentPath(AppConfig.getClientContentDirectoryPath(),
                AppConfig.getServerStaticContentUrl());
    }

    /**
     * Status is background or notrunning, set by handleIntent; extras is the raw "extras" string
     * from the intent.
     */
    public class RemoteNotificationInfo {
        String status = "";
        String extras = "";
    }

    public RemoteNotificationInfo getRemoteNotificationInfo() {
        return notificationInfo;
    }

    public UrlschemeInfo getUrlschemeInfo(){
        return urlschemeInfo;
    }

    public void clearUrlschemeInfo(){
        // Replaced with an empty holder rather than nulled, so getUrlschemeInfo stays non-null
        // after a clear. clearRemoteNotificationInfo below uses null instead.
        urlschemeInfo = new UrlschemeInfo();
    }

    public void clearRemoteNotificationInfo() {
        notificationInfo = null;
    }

    public boolean getHardwareAccelerationSetting() {
        // A device whose model string contains this name always gets false. Elsewhere,
        // acceleration needs both AppConfig's switch and the stored preference, which defaults to
        // true.
        if (Build.MODEL.indexOf("Nexus 9") != -1) {
            return false;
        } else {
            SharedPreferences sharedPref = appController.getSharedPreferences("boot",Context.MODE_PRIVATE);
            boolean useHardwareAccelerationPref = sharedPref.getBoolean(USEHARDWAREACCELERATION_STORAGE_KEY, DEFAULT_HARDWAREPREF);
            if (AppConfig.useHardwareAccelerated()
                    && useHardwareAccelerationPref) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void setHardwareAccelerationSetting(boolean enabled) {
        SharedPreferences sharedPref = appController.getSharedPreferences("boot",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(USEHARDWAREACCELERATION_STORAGE_KEY, enabled);
        // commit writes synchronously. The value takes effect at the next onCreate, because the
        // window flag is only set there.
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////
    // Network Error alert
    ////////////////////////////////////////////////////////////////////

    private static final int ID_DIALOG_NETWORK_ERROR = 0;

    public boolean getCallState(){
        return false;
    }

    /**
     * Legacy managed-dialog hook. Id 0 builds the network-error alert, whose retry action restarts
     * the platform one second later; any other id returns null.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ID_DIALOG_NETWORK_ERROR:
                // create dialog for network error
                dialog = PlatformProxyUtil.createNetworkErrorAlert(this,
                        new Runnable() {

                            @Override
                            public void run() {
                                // retry the login after a second
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        PlatformProxy.retryStart(Dot.getAppController());
                                    }
                                }, 1000);
                            }
                        });
                break;
        }
        return dialog;
    }

    public void showRalnevanUserIdLabel(String userId) {
        // Each call adds a new label. hideRalnevanUserIdLabel removes only the most recent one, so
        // repeated calls leave earlier labels attached.
        ralnevanUserIdTextView = new TextView(this);
        ralnevanUserIdTextView.setText("ユーザID: "+userId);
        ralnevanUserIdTextView.setPadding(5, 5, 5, 5);
        ralnevanUserIdTextView.setTextColor(Color.WHITE);
        ralnevanUserIdTextView.setTextSize(10);
        // Gravity places the text inside the TextView. Added without params to a FrameLayout, the
        // view fills the root, so the text sits bottom-right.
        ralnevanUserIdTextView.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
        rootView.addView(ralnevanUserIdTextView);
    }

    public void hideRalnevanUserIdLabel() {
        rootView.removeView(ralnevanUserIdTextView);
    }

    /**
     * Data URI of the launch intent or the latest new intent; null when it carried none.
     */
    public Uri getDeepLinkData() {
        return deepLinkData;
    }
}
