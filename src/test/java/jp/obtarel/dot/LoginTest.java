package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obtarel.west.FFRK.R;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.ralnevan.android.sphybrid.AppConfig;

import gameserver.GameServerStandIn;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.obtarel.platform.PlatformProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4 and 5: login (LCD session, game-server session, cookies, page), its alerts, and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String SESSION = "{\"accessToken\":\"%s\",\"authToken\":\"au\",\"user\":{\"userId\":42,"
            + "\"country\":\"JP\",\"storeAccount\":{\"storeType\":\"GOOGLE\",\"accountId\":\"g-42\"}}}";

    private Dot dot;
    private GameServerStandIn server;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // A fresh process for the login state kept in statics.
        Field observers = PlatformProxy.class.getDeclaredField("userLogoutObservers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).clear();
        PlatformProxyUtil.mPlatformProxy = null;
        TestHost.set(PlatformProxyUtil.class, "timeout", false);
        DotLoginSession.clearLongLivedSession();
        PersistentCookie.getHttpClientCookiesStore().clear();
        CookieManager.getInstance().removeAllCookie();
        dot = TestHost.bootedDot();
        server = new GameServerStandIn(dot.getString(R.string.authorizeAPIPath), dot.getString(R.string.sessionAPIPath),
                dot.getString(R.string.startPagePath)).start();
        server.addAccount("at1", "42", "JP");
        // The "local" boot mode points at the stand-in.
        for (AppConfig.BootMode mode : AppConfig.getBootModes()) {
            if (mode.name.equals("local")) {
                mode.server = server.hostAndPort();
            }
        }
        AppConfig.setBootMode("local");
    }

    @After
    public void tearDown() {
        release.countDown();
        DotLoginSession.cancel();
        server.stop();
    }

    private WebView webView() {
        return Dot.gameViewController.getWebView();
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private String cookies() {
        return String.valueOf(CookieManager.getInstance().getCookie(AppConfig.makeGameServerURL("")));
    }

    /** The LCD session web view's page calls lcd://METHOD/ID?data=JSON. */
    private void lcdPage(String method, String data) throws Exception {
        ShadowLooper.idleMainLooper();
        WebView lcd = LcdWebViewManager.getInstance().getWebView();
        assertNotNull("LCD web view open", lcd);
        shadowOf(lcd).getWebViewClient().shouldOverrideUrlLoading(lcd,
                "lcd://" + method + "/r" + System.nanoTime() + "?data=" + URLEncoder.encode(data, "UTF-8"));
        ShadowLooper.idleMainLooper();
    }

    /** The LCD page makes the session with this token and closes, or closes with an error of this type. */
    private void lcdSession(String token) throws Exception {
        lcdPage("saveSessionResponse", String.format(SESSION, token));
        lcdPage("closeWebView", "{}");
    }

    private void lcdFails(String type) throws Exception {
        lcdPage("closeWebView", "{\"error\":{\"type\":\"" + type + "\",\"code\":500,\"message\":\"m\"}}");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for an alert with this title, then presses its OK. */
    private void alertThenOk(int title) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && dot.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A returning player (tutorial done) boots through the login; a 2nd login reuses the session. */
    @Test
    public void loginEndsWithGameSessionCookieAndStartPage() throws Exception {
        PersistentCookie.setCookie(AppConfig.getCookieNameOfTutorialEnd(), "1");
        DotBootController.bootGame(dot);
        lcdSession("at1");
        String start = AppConfig.getStartPageURL();
        waitFor(() -> start.equals(loadedUrl()));
        String sid = server.sessions.keySet().iterator().next();
        assertEquals("42", server.sessions.get(sid));
        assertTrue(cookies(), cookies().contains(GameServerStandIn.SESSION_COOKIE + "=" + sid));
    }

    @Test
    public void noNetworkAlertRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) dot.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
        assertNull(LcdWebViewManager.getInstance().getWebView());
        shadowOf(cm).setActiveNetworkInfo(online);
        alertThenOk(R.string.network_error_title);
        lcdSession("at1");
        waitFor(() -> cookies().contains(GameServerStandIn.SESSION_COOKIE));
    }

    /** Each alert's OK tries again: platform error, user cancel, refused token, denied country. */
    @Test
    public void loginErrorAlertsRetry() throws Exception {
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
        lcdFails("server");
        alertThenOk(R.string.network_error_title);
        lcdFails("cancel");
        alertThenOk(R.string.need_login_title);
        lcdSession("at9");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The server learns the token, but the player's country is not served.
        server.addAccount("at9", "42", "JP");
        server.denyCountry("JP");
        alertThenOk(R.string.network_error_title);
        alertThenOk(R.string.denied_country_error_title);
        assertTrue(server.sessions.isEmpty());
        assertFalse(cookies().contains(GameServerStandIn.SESSION_COOKIE));
    }

    @Test
    public void pageLoginWithCallbackAnswersLoginComplete() throws Exception {
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\",\"callback\":\"7\"}");
        lcdSession("at1");
        assertEquals("{\"status\":\"LoginComplete\"}", TestHost.awaitCallback(7));
    }

    @Test
    public void logoutClearsCookiesAndBootsAgain() throws Exception {
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        lcdSession("at1");
        waitFor(() -> AppConfig.makeGameServerURL("mypage").equals(loadedUrl()));
        assertTrue(cookies().contains(GameServerStandIn.SESSION_COOKIE));
        TestHost.page("ralnevanLogout", "{}");
        assertEquals(AppConfig.getStartPageURL(), loadedUrl());
        assertFalse(cookies().contains(GameServerStandIn.SESSION_COOKIE));
        assertFalse(PlatformProxyUtil.Logined);

        // The platform ends its session by itself (its renewal is cancelled): the next login notices.
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        waitFor(() -> cookies().contains(GameServerStandIn.SESSION_COOKIE));
        Credentials.requestSession(dot, Credentials.LifecycleEvent.START, null);
        lcdFails("cancel");
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        assertEquals(AppConfig.getStartPageURL(), loadedUrl());
        assertFalse(cookies().contains(GameServerStandIn.SESSION_COOKIE));
        // ... and asks the platform for a new session.
        assertNotNull(LcdWebViewManager.getInstance().getWebView());
    }

    @Test
    public void loginAndSessionTimeouts() throws Exception {
        server.route("/" + dot.getString(R.string.sessionAPIPath), exchange -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            GameServerStandIn.reply(exchange, 503, "text/plain", "", null);
        });
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
        // The LCD page does not answer for 5 minutes.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        alertThenOk(R.string.login_to_title);
        lcdSession("at1");
        // The game server does not answer for 3 minutes.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        alertThenOk(R.string.session_to_title);
    }
}
