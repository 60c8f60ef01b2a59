package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.Signature;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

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
        for (Class<?> c : new Class<?>[] {LCDSDK.class, LcdWebViewManager.class}) {
            set(c, "instance", null);
        }
        set(PlatformProxy.class, "eventHandler", null);
        set(PlatformProxy.class, "resumed", false);
        PlatformProxy.setInitialized(false);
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

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
