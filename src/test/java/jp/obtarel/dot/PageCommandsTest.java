/*
 * Exercises the page's general native commands on a booted Dot and checks their effects through
 * Robolectric shadows: callbacks answered to the page, intents started, window flags, WebView
 * loads and cache, sensor listeners, cookies and shared preferences. Most tests start from
 * TestHost.bootedDot, send commands with TestHost.page and read each answer with
 * TestHost.awaitCallback by its callback number. Private static state of the app classes is read
 * through the reflective get helper. The lifecycle test drives the ActivityController directly to
 * reach the pause, resume and restart hooks.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import jp.obtarel.platform.PlatformProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The page's general commands and the lifecycle hooks they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    /**
     * Reads a private static field by name; f.get(null) works only for static fields.
     */
    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * The game WebView held by Dot's static gameViewController.
     */
    private static WebView webView() {
        return Dot.gameViewController.getWebView();
    }

    /**
     * Pops the next started activity from the shadow, or null when there is none, so each call
     * consumes one intent.
     */
    private static Intent started(Dot dot) {
        return shadowOf(dot).getNextStartedActivity();
    }

    @Test
    public void appAndInfoCommands() throws Exception {
        Dot dot = TestHost.bootedDot();
        // once the way the page sends it: a console message through the WebView's chrome client
        shadowOf(webView()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "nativefn:webViewInfo{\"callback\":1}", "page", 1, ConsoleMessage.MessageLevel.LOG));
        // Drains the main looper so the console message is handled before its callback is awaited.
        ShadowLooper.idleMainLooper();
        // -1 until the platform is initialized, then the WebView's own progress
        assertEquals("{ \"progress\":\"-1\",\"callState\":false}", TestHost.awaitCallback(1));
        // From here on the progress reported is the WebView's own, 0 as the shadow WebView reports
        // it.
        PlatformProxy.setInitialized(true);
        TestHost.page("webViewInfo", "{\"callback\":8}");
        assertEquals("{ \"progress\":\"0\",\"callState\":false}", TestHost.awaitCallback(8));

        TestHost.page("isNetworkEnable", "{\"callback\":2}");
        assertEquals("{ \"isConnected\":true}", TestHost.awaitCallback(2));
        // With no active network the same command answers false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestHost.page("isNetworkEnable", "{\"callback\":9}");
        assertEquals("{ \"isConnected\":false}", TestHost.awaitCallback(9));
        TestHost.page("clientInfo", "{\"callback\":3}");
        org.json.JSONObject info = new org.json.JSONObject(TestHost.awaitCallback(3));
        // The five fields are joined with '|' so one assert checks them all: an empty market code,
        // not logged in, the platform SDK version, version code 1 and version name 1.0.
        assertEquals("|false|" + PlatformProxy.getSdkVersion() + "|1|1.0", info.getString("marketCode") + "|"
                + info.getBoolean("login") + "|" + info.getString("sdkVer") + "|" + info.getString("verCode")
                + "|" + info.getString("verName"));
        // no store is known before the LCD session page names one (lcd://setStoreType)
        TestHost.page("getStoreType", "{\"callback\":4}");
        assertEquals("{ \"success\":true,\"storeType\":\"\"}", TestHost.awaitCallback(4));

        // Answered true by default, then false after the set; the set command takes no callback.
        TestHost.page("getHardwareAccelerationSetting", "{\"callback\":5}");
        assertEquals("{ \"isEnabled\":true}", TestHost.awaitCallback(5));
        TestHost.page("setHardwareAccelerationSetting", "{\"isEnabled\":false}");
        TestHost.page("getHardwareAccelerationSetting", "{\"callback\":6}");
        assertEquals("{ \"isEnabled\":false}", TestHost.awaitCallback(6));

        // no logcat tool on this host: the result says so and carries no value
        TestHost.page("getLogcat", "{\"callback\":7}");
        assertEquals("{\"result\":false}", TestHost.awaitCallback(7));

        // isEnable false keeps the screen on, so the keep-on flag is set; isEnable true clears it
        // again.
        TestHost.page("setScreenOffEnabled", "{\"isEnable\":false}");
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masks out the other window flags so only FLAG_KEEP_SCREEN_ON is compared.
        assertEquals(keepOn, dot.getWindow().getAttributes().flags & keepOn);
        TestHost.page("setScreenOffEnabled", "{\"isEnable\":true}");
        assertEquals(0, dot.getWindow().getAttributes().flags & keepOn);

        // Any setRemoteDebugLog call turns debug logging on; the flag is static, so it is switched
        // off again right after the check.
        TestHost.page("setRemoteDebugLog", "{}");
        assertTrue(Log.isShowDebugLog());
        Log.setDebugLogFlag(Log.printLocation.printLog_None);

        TestHost.page("clearMemoryCache", "{}");
        // The cache is cleared including its disk files.
        assertTrue(shadowOf(webView()).didClearCacheIncludeDiskFiles());
        TestHost.page("forceLoadPath", "{\"path\":\"mypage\"}");
        // The path is joined onto the game server URL the same way AppConfig builds it.
        assertEquals(AppConfig.makeGameServerURL("mypage"), shadowOf(webView()).getLastLoadedUrl());
        // Clears the flag first, so the next check shows that redrawWebView itself invalidated the
        // view.
        shadowOf(webView()).clearWasInvalidated();
        TestHost.page("redrawWebView", "{}");
        assertTrue(shadowOf(webView()).wasInvalidated());

        // The GL view is a private static of DotBootController; with touch disabled it reports a
        // down event as not handled.
        TranslucentGLSurfaceView gl = (TranslucentGLSurfaceView) get(DotBootController.class, "mGLView");
        // A down event at (1, 1) with no meta state.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        TestHost.page("setIsEnableTouchEvent", "{\"isEnable\":false}");
        assertFalse(gl.onTouchEvent(touch));
        // an unknown name goes to the engine on the GL thread; nothing comes back to the page
        TestHost.page("someEngineCommand", "{\"x\":1}");

        // showGameView detaches the splash view from its parent.
        TestHost.page("showGameView", "{}");
        assertNull(dot.gameSplash.getView().getParent());

        // Without confirmation, exit moves the task to the back and does not finish the activity.
        TestHost.page("exitApplication", "{\"doConfirm\":false}");
        assertTrue(shadowOf(dot).isTaskMovedToBack());
        assertFalse(dot.isFinishing());
        // With confirmation, nothing finishes until the dialog's positive button is clicked and
        // the looper runs the click's work.
        TestHost.page("finishApplication", "{\"doConfirm\":true}");
        assertFalse(dot.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dot.isFinishing());
    }

    @Test
    public void otherAppCommands() throws Exception {
        Dot dot = TestHost.bootedDot();
        // Discards any activity started during boot, so later calls see only the intents started
        // here.
        started(dot);
        // An http URL and the app's own dotapp scheme can be opened, a scheme with no handler
        // cannot; the reply has an unquoted key, so it is compared as text.
        TestHost.page("canOpenExternalURL", "{\"url\":\"http://127.0.0.1/x\",\"callback\":1}");
        assertEquals("{canOpen:true}", TestHost.awaitCallback(1));
        TestHost.page("canOpenExternalURL", "{\"url\":\"dotapp://twitter?a=1\",\"callback\":2}");
        assertEquals("{canOpen:true}", TestHost.awaitCallback(2));
        TestHost.page("canOpenExternalURL", "{\"url\":\"nohandler://x\",\"callback\":3}");
        assertEquals("{canOpen:false}", TestHost.awaitCallback(3));

        TestHost.page("openExternalURL", "{\"url\":\"http://127.0.0.1/page\"}");
        Intent view = started(dot);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());

        // Registers a fake installed package so checkInstalled can tell it apart from a missing
        // one.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(dot.getPackageManager()).installPackage(other);
        TestHost.page("checkInstalled",
                "{\"packageName1\":\"com.example.other\",\"packageName2\":\"com.example.none\",\"callback\":4}");
        assertEquals("{\"com.example.other\":true, \"com.example.none\":false}", TestHost.awaitCallback(4));

        TestHost.page("intentShare", "{\"text\":\"hello\",\"packageName\":\"com.example.other\"}");
        // The share intent sits inside the chooser as EXTRA_INTENT, aimed at the named package.
        Intent chooser = started(dot);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.other", share.getPackage());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        // a share without a callback is not answered; one with a callback gets the chooser's result
        dot.onActivityResult(9000, Activity.RESULT_OK, null);
        TestHost.page("intentShare", "{\"text\":\"hello\",\"packageName\":\"com.example.other\",\"callback\":107}");
        // Request code 9000 is how the chooser's result is matched back to the waiting share;
        // RESULT_OK answers done true.
        assertEquals(9000, shadowOf(dot).getNextStartedActivityForResult().requestCode);
        dot.onActivityResult(9000, Activity.RESULT_OK, null);
        assertEquals("{\"done\":true}", TestHost.awaitCallback(107));
        // A share without a package still waits for its result; a cancel answers done false with
        // error code 1.
        TestHost.page("intentShare", "{\"text\":\"hello\",\"callback\":5}");
        dot.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertEquals("{\"done\":false, \"errorCode\":1}", TestHost.awaitCallback(5));

        String self = dot.getPackageName();
        TestHost.page("launchExternalApplication",
                "{\"packageName\":\"" + self + "\",\"params\":{\"from\":\"page\"}}");
        // Launching the app's own package resolves to Dot and carries the params as string extras;
        // an unknown package starts nothing.
        Intent launch = started(dot);
        assertEquals(Dot.class.getName(), launch.getComponent().getClassName());
        assertEquals("page", launch.getStringExtra("from"));
        TestHost.page("launchExternalApplication", "{\"packageName\":\"com.example.none\",\"params\":{}}");
        assertNull(started(dot));

        TestHost.page("openURLScheme", "{\"url\":\"otherapp://open\"}");
        Intent scheme = started(dot);
        assertEquals("otherapp://open", scheme.getDataString());
        // The scheme intent is flagged to start in a new task.
        assertTrue((scheme.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The text lands in the clipboard, read back through the older text ClipboardManager.
        TestHost.page("setPasteboard", "{\"text\":\"copied\"}");
        assertEquals("copied", ((android.text.ClipboardManager) dot.getSystemService(Context.CLIPBOARD_SERVICE))
                .getText().toString());
    }

    @Test
    public void urlSchemeRelayDualBootAndCookies() throws Exception {
        Dot dot = TestHost.bootedDot();
        // A browsable dotapp URL with a valueless key, a percent-encoded quote in a value and an
        // extra on the intent.
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse("dotapp://open?a=1&flag&b=x%22y"))
                .addCategory(Intent.CATEGORY_BROWSABLE).putExtra("k", "v");
        // The manifest routes this scheme to IntentProxyActivity rather than to Dot.
        assertEquals(IntentProxyActivity.class.getName(),
                dot.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        IntentProxyActivity proxy = Robolectric.buildActivity(IntentProxyActivity.class, opened).setup().get();
        Intent relayed = shadowOf(proxy).getNextStartedActivity();
        assertTrue(proxy.isFinishing());
        // The proxy finishes after relaying; query parameters and intent extras merge into one
        // JSON string, the valueless flag is dropped and %22 becomes an escaped quote.
        assertEquals("{\"a\":\"1\",\"b\":\"x\\\"y\",\"k\":\"v\"}", relayed.getStringExtra("getquery"));

        // the relayed intent makes a second Dot in the same process: it keeps the query and steps aside
        ActivityController<Dot> second = Robolectric.buildActivity(Dot.class, relayed);
        // Not the task root, so its create runs as a second instance in the same process.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        // The first Dot stays the app controller, and the dual boot flag stays set until the
        // second Dot is destroyed.
        assertSame(dot, Dot.getAppController());
        assertTrue(DotBootController.dualBootProtectionFlag);
        second.destroy();
        assertFalse(DotBootController.dualBootProtectionFlag);
        // Destroying the second Dot leaves the shared game view controller in place.
        assertNotNull(Dot.gameViewController);

        // The query kept by the second Dot is reported, and after clearUrlSchemeLog the log reads
        // null.
        TestHost.page("getUrlSchemeLog", "{\"callback\":1}");
        assertEquals("{\"query\":{\"a\":\"1\",\"b\":\"x\\\"y\",\"k\":\"v\"}}", TestHost.awaitCallback(1));
        TestHost.page("clearUrlSchemeLog", "{\"callback\":2}");
        assertEquals("{\"success\":true}", TestHost.awaitCallback(2));
        TestHost.page("getUrlSchemeLog", "{\"callback\":3}");
        assertEquals("null", TestHost.awaitCallback(3));

        // Of the two cookies set on the game server, only persistent_p is saved, both to
        // cookies.json in the files directory and to the cookies shared preferences.
        String server = AppConfig.getApiProtocol() + "://" + AppConfig.getGameServer();
        CookieManager.getInstance().setCookie(server, "persistent_p=1");
        CookieManager.getInstance().setCookie(server, "other=2");
        TestHost.page("syncPersistentCookie", "{}");
        String file = new String(Files.readAllBytes(new File(dot.getFilesDir(), "cookies.json").toPath()), "UTF-8");
        assertTrue(file, file.contains("\"persistent_p\":\"1\"") && !file.contains("other"));
        assertEquals("1", dot.getSharedPreferences("cookies", Context.MODE_PRIVATE).getString("persistent_p", null));
        assertFalse(dot.getSharedPreferences("cookies", Context.MODE_PRIVATE).contains("other"));
        // After the cookie store is wiped, syncPersistentCookies restores the saved value, while
        // other stays absent.
        CookieManager.getInstance().removeAllCookie();
        DotBootController.syncPersistentCookies(dot);
        assertEquals("1", PersistentCookie.getValueInOurDomain("persistent_p"));
        assertNull(PersistentCookie.getValueInOurDomain("other"));
    }

    @Test
    public void downloadProgress() throws Exception {
        TestHost.bootedDot();
        // Download counters are pushed through the private static updateCProxyDownload, invoked
        // reflectively with a null receiver.
        Method counters = DotWebViewClient.class.getDeclaredMethod("updateCProxyDownload", int.class, int.class);
        counters.setAccessible(true);
        TestHost.page("progressDownloadInit", "{\"callback\":1}");
        TestHost.page("registerProgressDownload", "{\"callback\":2}");
        // A positive total answers the init callback with the total and downloaded sizes.
        counters.invoke(null, 1000, 500);
        assertEquals("{\"total_size\":1000, \"downloaded_size\":500}", TestHost.awaitCallback(1));
        // A total of -2 sends the failure message to the registered callback; after a fresh init,
        // -1 answers the registered callback with null.
        counters.invoke(null, -2, 0);
        assertEquals("\"CProxy: multi_precache failed::Download failed\"", TestHost.awaitCallback(2));

        TestHost.page("progressDownloadInit", "{\"callback\":3}");
        TestHost.page("registerProgressDownload", "{\"callback\":4}");
        counters.invoke(null, -1, 0);
        assertEquals("null", TestHost.awaitCallback(4));
    }

    @Test
    public void shakeCallsThePage() throws Exception {
        Dot dot = TestHost.bootedDot();
        SensorManager sm = (SensorManager) dot.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        // Clears the bridge singleton so the enable command creates a fresh one bound to this
        // sensor manager.
        TestHost.set(MotionSensorBridge.class, "mInstance", null);
        TestHost.page("setShakeListenerIsEnable", "{\"isEnable\":true}");
        MotionSensorBridge bridge = MotionSensorBridge.getInstance();
        assertTrue(shadowOf(sm).hasListener(bridge, accel));

        // Two resting readings with gravity along z, then a strong move along x and its reverse,
        // each about 10 ms after the last.
        float[][] moves = {{0, 0, 9.8f}, {0, 0, 9.8f}, {20, 0, 0}, {-20, 0, 0}};
        long[] gaps = {0, 100, 10, 10};
        for (int i = 0; i < moves.length; i++) {
            // The bridge times the events by the wall clock.
            Thread.sleep(gaps[i]);
            // Before each event the page must not yet have been called, so the shake is credited
            // only after the final reversed move.
            String before = shadowOf(webView()).getLastLoadedUrl();
            assertFalse(before != null && before.contains("ShakeBegan"));
            // The sensor timestamps are just 0 to 3; the wall clock sleeps above set the real
            // spacing.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(moves[i]).setTimestamp(i).build());
        }
        // a fast move followed by a reversed one is a shake
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("kickmotor.nativefn.androidShakeBegan()"));
        // Disabling removes the bridge from every sensor, not just the accelerometer.
        TestHost.page("setShakeListenerIsEnable", "{\"isEnable\":false}");
        assertFalse(shadowOf(sm).hasListener(bridge));
    }

    @Test
    public void adTrackingAndEvents() throws Exception {
        // Fresh process state, so the deep link below arrives as the launch intent.
        TestHost.freshProcess();
        // The deep link scheme resolves straight to Dot, with no proxy activity in between.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ffrkww://deeplink?x=1")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(Dot.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Dot dot = Robolectric.buildActivity(Dot.class, link).create().visible().get();
        dot.showSplash();
        ShadowLooper.idleMainLooper();
        // startAdTracking answers with an empty object.
        TestHost.page("startAdTracking", "{\"callback\":1}");
        assertEquals("{}", TestHost.awaitCallback(1));
        TestHost.page("adjustTrackEvent", "{\"eventToken\":\"abc123\"}");
        TestHost.page("adjustTrackEvent",
                "{\"eventToken\":\"abc123\",\"isPurchaseEvent\":true,\"revenue\":\"1.99\",\"currency\":\"USD\"}");
        // Collects the queued package lines logged under the tracker's tag, keeping the text after
        // the first ": " of each.
        StringBuilder queued = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            if (item.msg.startsWith("Queued package")) {
                queued.append(item.msg.substring(item.msg.indexOf(": ") + 2)).append('|');
            }
        }
        // The tail must be the deep link click, then the plain event, then the purchase event with
        // revenue and currency, in that order; endsWith allows earlier entries.
        assertTrue(queued.toString(), queued.toString().endsWith(
                "click deeplink=ffrkww://deeplink?x=1|event abc123|event abc123 revenue=1.99 USD|"));
    }

    @Test
    public void lifecycleExtras() throws Exception {
        ActivityController<Dot> c = TestHost.createdDot();
        Dot dot = c.get();
        dot.showSplash();
        ShadowLooper.idleMainLooper();
        TranslucentGLSurfaceView gl = (TranslucentGLSurfaceView) get(DotBootController.class, "mGLView");
        Intent unlock = new Intent(Intent.ACTION_USER_PRESENT);

        // resumed behind the keyguard: the engine stays paused until the user unlocks
        shadowOf((KeyguardManager) dot.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // A pause and resume with input restricted leaves the renderer with one pause pending and
        // registers a receiver for ACTION_USER_PRESENT.
        c.pause().resume();
        assertEquals(1, gl.getCocos2dxRenderer().getHandlePauseCount());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(unlock).isEmpty());
        shadowOf((KeyguardManager) dot.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        // The unlock broadcast resumes the engine, bringing the pause count back to 0, and no
        // receiver is left for it afterwards.
        dot.sendBroadcast(unlock);
        ShadowLooper.idleMainLooper();
        assertEquals(0, gl.getCocos2dxRenderer().getHandlePauseCount());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(unlock).isEmpty());

        // a restart re-registers the login listener only for a logged-in player past the tutorial
        TestHost.set(PlatformProxy.class, "platformProxyListener", null);
        PersistentCookie.setCookie(AppConfig.getCookieNameOfTutorialEnd(), "1");
        dot.onRestart();
        // Not logged in: the restart leaves the listener unset.
        assertNull(get(PlatformProxy.class, "platformProxyListener"));
        try {
            PlatformProxyUtil.Logined = true;
            dot.onRestart();
            // Logged in: the listener becomes PlatformProxyUtil's platform proxy; Logined is
            // static, so it is reset in finally.
            assertSame(get(PlatformProxyUtil.class, "mPlatformProxy"), get(PlatformProxy.class, "platformProxyListener"));
        } finally {
            PlatformProxyUtil.Logined = false;
        }
    }
}
