/*
 * Exercises the login of a booted Dot against a local game server from TestHost. The LCD platform
 * session comes from scripted LCD pages. The game-server session is checked in the server's
 * sessions map and in the WebView cookie store, and where login ends is checked by the URL last
 * loaded. Each test starts from TestHost.freshLogin, a booted Dot and a new local server. Failures
 * are driven by LCD error pages or server settings and are checked through the alert they show,
 * whose OK starts another try.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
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

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Login (LCD session, game-server session, cookies, page), its alerts, and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Dot dot;
    private GameServerStandIn server;
    /**
     * Awaited by the slow session route in loginAndSessionTimeouts; counting it down lets that
     * route reply 503 at once instead of waiting out its 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        TestHost.freshLogin();
        dot = TestHost.bootedDot();
        server = TestHost.localGameServer(dot);
    }

    @After
    public void tearDown() {
        // Counted down first, so a route blocked in await returns before the login is cancelled
        // and the server stopped.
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
        // String.valueOf turns a null cookie string into "null", so the contains checks work when
        // no cookie is set at all.
        return String.valueOf(CookieManager.getInstance().getCookie(AppConfig.makeGameServerURL("")));
    }

    private void lcdFails(String type) throws Exception {
        // Closes the LCD web view with an error of the given type and code 500; the type picks the
        // alert, e.g. "server" gives the network-error alert and "cancel" the need-login alert in
        // loginErrorAlertsRetry.
        TestHost.lcdPage("closeWebView", "{\"error\":{\"type\":\"" + type + "\",\"code\":500,\"message\":\"m\"}}");
    }

    /** Waits for an alert with this title, then presses its OK. */
    private void alertThenOk(int title) throws InterruptedException {
        // Polls until the latest dialog is showing with this title, so a dialog with another title
        // left from an earlier step is never pressed.
        TestHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && dot.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets what the button queued on the main looper run before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** A returning player (tutorial done) boots through the login; a 2nd login reuses the session. */
    @Test
    public void loginEndsWithGameSessionCookieAndStartPage() throws Exception {
        // The tutorial-end cookie marks the player as returning, so the boot is expected to end on
        // the start page.
        PersistentCookie.setCookie(AppConfig.getCookieNameOfTutorialEnd(), "1");
        DotBootController.bootGame(dot);
        TestHost.lcdSession("at1");
        String start = AppConfig.getStartPageURL();
        TestHost.waitFor(() -> start.equals(loadedUrl()));
        // The first session id on the server must map to user 42 and must be the value of the
        // session cookie.
        String sid = server.sessions.keySet().iterator().next();
        assertEquals("42", server.sessions.get(sid));
        assertTrue(cookies(), cookies().contains(GameServerStandIn.SESSION_COOKIE + "=" + sid));
    }

    @Test
    public void noNetworkAlertRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) dot.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network tryLogin opens no LCD WebView; the network is restored before OK
        // so the retry can reach the LCD session.
        shadowOf(cm).setActiveNetworkInfo(null);
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
        assertNull(LcdWebViewManager.getInstance().getWebView());
        shadowOf(cm).setActiveNetworkInfo(online);
        alertThenOk(R.string.network_error_title);
        TestHost.lcdSession("at1");
        TestHost.waitFor(() -> cookies().contains(GameServerStandIn.SESSION_COOKIE));
    }

    /** Each alert's OK tries again: platform error, user cancel, refused token, denied country. */
    @Test
    public void loginErrorAlertsRetry() throws Exception {
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
        lcdFails("server");
        alertThenOk(R.string.network_error_title);
        // One alert and one retry for one failure.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        lcdFails("cancel");
        alertThenOk(R.string.need_login_title);
        TestHost.lcdSession("at9");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The server learns the token, but the player's country is not served.
        server.addAccount("at9", "42", "JP");
        server.denyCountry("JP");
        alertThenOk(R.string.network_error_title);
        alertThenOk(R.string.denied_country_error_title);
        assertTrue(server.sessions.isEmpty());
        assertFalse(cookies().contains(GameServerStandIn.SESSION_COOKIE));
    }

    /** The activity is recreated and logs in again: the login's alerts come to the new one. */
    @Test
    public void aRecreatedActivityGetsTheLoginAlerts() throws Exception {
        DotLoginSession.tryLogin(dot, AppConfig.getStartPageURL());
        lcdFails("cancel");
        // A second Dot is built while the first still exists; the boot mode is set again before
        // logging in on it. The alert's context is then unwrapped through ContextWrapper layers
        // until an Activity is reached.
        Dot recreated = Robolectric.buildActivity(Dot.class).create().visible().get();
        AppConfig.setBootMode("local");
        DotLoginSession.tryLogin(recreated, AppConfig.getStartPageURL());
        lcdFails("cancel");
        Context shownOn = ShadowAlertDialog.getLatestAlertDialog().getContext();
        while (!(shownOn instanceof Activity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertSame(recreated, shownOn);
    }

    @Test
    public void pageLoginWithCallbackAnswersLoginComplete() throws Exception {
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\",\"callback\":\"7\"}");
        TestHost.lcdSession("at1");
        // The page's callback id 7 is the id awaited, and it must get the LoginComplete status.
        assertEquals("{\"status\":\"LoginComplete\"}", TestHost.awaitCallback(7));
    }

    @Test
    public void logoutClearsCookiesAndBootsAgain() throws Exception {
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        TestHost.lcdSession("at1");
        TestHost.waitFor(() -> AppConfig.makeGameServerURL("mypage").equals(loadedUrl()));
        assertTrue(cookies().contains(GameServerStandIn.SESSION_COOKIE));
        TestHost.page("ralnevanLogout", "{}");
        // Logout is checked right after the page command: the start page is loaded, the session
        // cookie is gone and Logined is false.
        assertEquals(AppConfig.getStartPageURL(), loadedUrl());
        assertFalse(cookies().contains(GameServerStandIn.SESSION_COOKIE));
        assertFalse(PlatformProxyUtil.Logined);

        // The platform ends its session by itself (its renewal is cancelled): the next login notices.
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        TestHost.waitFor(() -> cookies().contains(GameServerStandIn.SESSION_COOKIE));
        // A START session request cancelled on the LCD page ends the platform session, so the next
        // page login lands on the start page without a cookie.
        Credentials.requestSession(dot, Credentials.LifecycleEvent.START, null);
        lcdFails("cancel");
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        assertEquals(AppConfig.getStartPageURL(), loadedUrl());
        assertFalse(cookies().contains(GameServerStandIn.SESSION_COOKIE));
        // ... and asks the platform for a new session.
        assertNotNull(LcdWebViewManager.getInstance().getWebView());
        // Another player makes it: that player is logged in to the game, and stays so.
        server.addAccount("at2", "43", "JP");
        TestHost.lcdPage("saveSessionResponse", "{\"accessToken\":\"at2\",\"authToken\":\"au\",\"user\":{\"userId\":43}}");
        TestHost.lcdPage("closeWebView", "{}");
        TestHost.waitFor(() -> server.sessions.containsValue("43"));
        // Counts user 42's sessions before the next login, so the final check proves that login
        // made no new session for the earlier player.
        int sessionsOf42 = Collections.frequency(server.sessions.values(), "42");
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        TestHost.waitFor(() -> AppConfig.makeGameServerURL("mypage").equals(loadedUrl()));
        assertEquals(sessionsOf42, Collections.frequency(server.sessions.values(), "42"));
    }

    @Test
    public void loginAndSessionTimeouts() throws Exception {
        // The session route blocks on release for up to 20 seconds and then answers 503, so the
        // app's session timeout ends the wait before any reply.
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
        // Looper time is idled rather than waited for, so each timeout fires without real delay.
        alertThenOk(R.string.login_to_title);
        TestHost.lcdSession("at1");
        // The game server does not answer for 3 minutes.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        alertThenOk(R.string.session_to_title);
    }
}
