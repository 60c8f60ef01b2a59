package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.Signature;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.user.SdkUser;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.ralnevan.android.sphybrid.AppConfig;

import gameserver.GameServerStandIn;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.obtarel.platform.PlatformProxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the app's host gives it on a device (OpenGL ES 2, a signed package), a fresh process for each
 * test (the app and the SDK keep their state in statics, which outlive a test in one sandbox), and the
 * page's side of the bridge: commands in, callbacks out.
 */
public final class TestHost {

    private TestHost() {
    }

    /** A device with OpenGL ES 2 and a signed app, and the statics of a process that has just started. */
    public static void freshProcess() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        for (Class<?> c : new Class<?>[] {LCDSDK.class, LcdWebViewManager.class, Capabilities.class, SdkUser.class}) {
            set(c, "instance", null);
        }
        set(PlatformProxy.class, "eventHandler", null);
        set(PlatformProxy.class, "resumed", false);
        PlatformProxy.setInitialized(false);
        set(ScreenUtils.class, "sAspectRatio", null);
        Dot.gameViewController = null;
        DotBootController.dotProcessID = 0;
        DotBootController.dualBootProtectionFlag = false;
    }

    /**
     * Dot created and its window shown, as its host does; onStart, which holds the end-of-service check,
     * is not called, so what follows runs behind the check.
     */
    public static ActivityController<Dot> createdDot() throws Exception {
        freshProcess();
        return Robolectric.buildActivity(Dot.class).create().visible();
    }

    /** Dot created, then what the code runs after the end-of-service check: the splash and the boot. */
    public static Dot bootedDot() throws Exception {
        Dot dot = createdDot().get();
        dot.showSplash();
        ShadowLooper.idleMainLooper();
        return dot;
    }

    /** The page's console message "nativefn:NAME{json}", as the WebView's chrome client receives it. */
    public static void page(String name, String json) {
        PlatformProxyUtil.mWebViewClient.dispatchNativeFunctions(name + json);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits (bounded) for the engine's web-view timer to flush callCallback(id, ...) into the WebView, moving
     * the app's clock on in small steps as the frames pass; returns the callback's argument.
     */
    public static String awaitCallback(int id) {
        String head = "callCallback(" + id + ", ";
        long end = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            String js = shadowOf(Dot.gameViewController.getWebView()).getLastEvaluatedJavascript();
            int at = js == null ? -1 : js.indexOf(head);
            if (at >= 0) {
                return js.substring(at + head.length(), js.indexOf(");", at));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no callback " + id);
    }

    /** The login state of a process that has just started: no observers, sessions or cookies. */
    public static void freshLogin() throws Exception {
        Field observers = PlatformProxy.class.getDeclaredField("userLogoutObservers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).clear();
        PlatformProxyUtil.mPlatformProxy = null;
        set(PlatformProxyUtil.class, "timeout", false);
        DotLoginSession.clearLongLivedSession();
        PersistentCookie.getHttpClientCookiesStore().clear();
        CookieManager.getInstance().removeAllCookie();
    }

    /** The game-server stand-in, started, knowing the player "at1"/42 from JP; the "local" boot mode points at it. */
    public static GameServerStandIn localGameServer(Dot dot) throws Exception {
        GameServerStandIn server = new GameServerStandIn(dot.getString(com.obtarel.west.FFRK.R.string.authorizeAPIPath),
                dot.getString(com.obtarel.west.FFRK.R.string.sessionAPIPath),
                dot.getString(com.obtarel.west.FFRK.R.string.startPagePath)).start();
        server.addAccount("at1", "42", "JP");
        for (AppConfig.BootMode mode : AppConfig.getBootModes()) {
            if (mode.name.equals("local")) {
                mode.server = server.hostAndPort();
            }
        }
        AppConfig.setBootMode("local");
        return server;
    }

    /** The LCD web view's page calls lcd://METHOD/ID?data=JSON. */
    public static void lcdPage(String method, String data) throws Exception {
        ShadowLooper.idleMainLooper();
        WebView lcd = LcdWebViewManager.getInstance().getWebView();
        if (lcd == null) {
            throw new AssertionError("LCD web view not open");
        }
        shadowOf(lcd).getWebViewClient().shouldOverrideUrlLoading(lcd,
                "lcd://" + method + "/r" + System.nanoTime() + "?data=" + URLEncoder.encode(data, "UTF-8"));
        ShadowLooper.idleMainLooper();
    }

    /** The LCD session page makes the session of user 42 with this token and closes. */
    public static void lcdSession(String token) throws Exception {
        lcdPage("saveSessionResponse", String.format("{\"accessToken\":\"%s\",\"authToken\":\"au\",\"user\":{\"userId\":42,"
                + "\"country\":\"JP\",\"storeAccount\":{\"storeType\":\"GOOGLE\",\"accountId\":\"g-42\"}}}", token));
        lcdPage("closeWebView", "{}");
    }

    /** Idles the main looper until done holds (bounded: 5 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
