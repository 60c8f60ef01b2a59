package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.Signature;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.user.SdkUser;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.ralnevan.android.sphybrid.AppConfig;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import gameserver.GameServerStandIn;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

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

    /**
     * The LCD web view's page calls lcd://METHOD/ID?data=JSON (no data: no query); returns the answer
     * "status JSON" that respondToWeb(ID, ...) carries, or null when none came.
     */
    public static String lcdPage(String method, String data) throws Exception {
        ShadowLooper.idleMainLooper();
        WebView lcd = LcdWebViewManager.getInstance().getWebView();
        if (lcd == null) {
            throw new AssertionError("LCD web view not open");
        }
        String id = "r" + System.nanoTime();
        shadowOf(lcd).getWebViewClient().shouldOverrideUrlLoading(lcd,
                "lcd://" + method + "/" + id + (data == null ? "" : "?data=" + URLEncoder.encode(data, "UTF-8")));
        ShadowLooper.idleMainLooper();
        String js = shadowOf(lcd).getLastLoadedUrl();
        String prefix = "javascript:respondToWeb(\"" + id + "\", ";
        if (js == null || !js.startsWith(prefix)) {
            return null;
        }
        return js.substring(prefix.length(), js.length() - 2).replaceFirst(", ", " ");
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

    /**
     * A local LCD service over HTTPS with the test key, at lcd.json's host. Each request is logged in requests
     * as "METHOD URI Authorization body"; answer gives its status and body.
     */
    public static HttpsServer lcdService(List<String> requests, Function<String, Object[]> answer) throws Exception {
        char[] pass = "testpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestHost.class.getResourceAsStream("/lcd-test-server.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The JDK's TLS sets up its EC groups once, at first use, from the first provider; Robolectric's
        // Conscrypt provider cannot describe some of them, so that first use happens without it.
        Provider first = Security.getProviders()[0];
        boolean conscrypt = "Conscrypt".equals(first.getName());
        if (conscrypt) {
            Security.removeProvider(first.getName());
        }
        try {
            tls.getSocketFactory().createSocket().close();
        } finally {
            if (conscrypt) {
                Security.insertProviderAt(first, 1);
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // https URLs go through Android's own HTTP stack (as on a device), not the JDK's.
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
            // set by an earlier test of this run
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setApplicationProtocols(new String[] {"http/1.1"});
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body;
            requests.add(request);
            Object[] status = answer.apply(request);
            byte[] out = ((String) status[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) status[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        setLcdHost("127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * The proxy activity the SDK started on host runs the intent the SDK gave it; that app answers
     * RESULT_OK with this data.
     */
    public static void proxyAnswers(Activity host, Intent data) {
        ShadowLooper.idleMainLooper();
        Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(SDKWebViewProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        SDKWebViewProxyActivity proxy = Robolectric.buildActivity(SDKWebViewProxyActivity.class, proxyIntent).setup().get();
        Intent started = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertTrue(started.filterEquals(LcdWebViewManager.getInstance().getIntent()));
        shadowOf(proxy).receiveResult(started, Activity.RESULT_OK, data);
        assertTrue(proxy.isFinishing());
    }

    /** lcd.json's "host", as the SDK has read it. */
    public static void setLcdHost(String host) throws Exception {
        Field instance = Capabilities.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field f = Capabilities.class.getDeclaredField("host");
        f.setAccessible(true);
        f.set(instance.get(null), host);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
