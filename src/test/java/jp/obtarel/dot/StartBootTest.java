/*
 * Drives the launcher activity Dot under Robolectric through its start, boot and configuration
 * paths, and checks what each leaves behind: the service-ended dialog, the game frame and
 * start-page load, the hand-off to the LCD login, version meta-data, the autofit frame per screen,
 * boot-mode endpoints and cookie reading. Almost every test begins through TestHost, which resets
 * the statics the app and SDK keep, so each test sees a fresh process. createdDot stops short of
 * onStart and its end-of-service check; bootedDot then calls showSplash and idles the main looper
 * to run the boot.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;

import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.lang.reflect.Field;
import java.util.Map;

import jp.obtarel.platform.PlatformContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's start and boot, the content provider, and the screen, boot-mode and cookie rules under them. */
@RunWith(RobolectricTestRunner.class)
public class StartBootTest {

    /**
     * Server base expected for the production boot mode; the boot test expects it for the start
     * page and cookies without setting any mode, since the mode is still unset after a fresh
     * process.
     */
    private static final String PRODUCTION = "https://game.example.invalid";

    /**
     * The full setup runs onStart, so the end-of-service check stops the app before any game view
     * exists.
     */
    @Test
    public void startEndsAtTheServiceEndedDialogOverTheSplash() throws Exception {
        TestHost.freshProcess();
        Dot dot = Robolectric.buildActivity(Dot.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Service ended", shadowOf(dialog).getTitle().toString());
        assertEquals("This service has ended. Thank you for playing.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Not cancelable: a back press leaves the dialog showing, so the player has no way past
        // it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Only the splash sits in the root view and no game controller was made, which shows the
        // boot never ran.
        assertEquals(1, dot.rootView.getChildCount());
        assertSame(dot.gameSplash.getView(), dot.rootView.getChildAt(0));
        assertNull(Dot.gameViewController);
        // The splash cannot be shown a second time to start the boot.
        dot.showSplash();
        assertNull(Dot.gameViewController);
    }

    /**
     * bootedDot skips onStart's check, so showSplash and one idle of the main looper carry the
     * boot through to the first page load.
     */
    @Test
    public void bootShowsTheGameViewAndLoadsTheStartPage() throws Exception {
        Dot dot = TestHost.bootedDot();

        // The game frame takes the splash's place as the root's first child.
        assertSame(Dot.gameViewController.getFrameView(), dot.rootView.getChildAt(0));
        String agent = Dot.gameViewController.getWebView().getSettings().getUserAgentString();
        // Formatted with the US locale to 5 decimals, so a scale of 1.125 must appear in the
        // agent's JSON tail as 1.12500 whatever the device locale.
        String scale = String.format(java.util.Locale.US, "%.5f", DotBootController.getAutofitFrame().viewScale);
        assertTrue(agent, agent.contains("\"scale\":" + scale + ",\"cproxy\":true}"));
        String cookies = CookieManager.getInstance().getCookie(PRODUCTION);
        assertTrue(cookies, cookies.contains("ci_systemname=Android") && cookies.contains("ci_appinternal=0")
                && cookies.contains("ci_applanguage="));
        // With no saved tutorial cookie, the boot loads the start page straight into the game
        // WebView instead of beginning the login.
        assertEquals(PRODUCTION + "/start", shadowOf(Dot.gameViewController.getWebView()).getLastLoadedUrl());
        assertNull(shadowOf(dot).getNextStartedActivity());
        // The frame lays out again a child that asks for it at unchanged bounds (the GL view).
        View gl = Dot.gameViewController.getFrameView().getChildAt(1);
        assertTrue(gl instanceof TranslucentGLSurfaceView);
        gl.requestLayout();
        ShadowLooper.idleMainLooper();
        assertFalse(gl.isLayoutRequested());
    }

    /**
     * Two ways into the login: a saved tutorial_end value in the "cookies" preferences, or the
     * START_LOGIN_FROM_CLIENT config flag.
     */
    @Test
    public void bootBeginsTheLoginForAPlayerPastTheTutorialOrWhenTheClientStartsIt() throws Exception {
        // A player past the tutorial: the saved cookie is loaded during the boot.
        RuntimeEnvironment.getApplication().getSharedPreferences("cookies", Context.MODE_PRIVATE).edit()
                .putString("tutorial_end", "1").commit();
        TestHost.bootedDot();
        assertLoginBegan();

        // Both the saved and the live cookies are cleared, so in the second case only the config
        // flag can start the login.
        RuntimeEnvironment.getApplication().getSharedPreferences("cookies", Context.MODE_PRIVATE).edit()
                .clear().commit();
        CookieManager.getInstance().removeAllCookie();
        Dot dot = TestHost.createdDot().get();
        // Set before showSplash, because showSplash runs the boot that reads it.
        configMap().put(AppConfig.ConfigKey.START_LOGIN_FROM_CLIENT, "true");
        dot.showSplash();
        ShadowLooper.idleMainLooper();
        assertLoginBegan();
    }

    /**
     * When the login begins, the game WebView has loaded nothing, the start page is kept as the
     * URL to try after login, and the LCD web view has loaded the create-session action.
     */
    private static void assertLoginBegan() {
        assertNull(shadowOf(Dot.gameViewController.getWebView()).getLastLoadedUrl());
        assertEquals(PRODUCTION + "/start", DotLoginSession.getTryLoginURL());
        String session = shadowOf(LcdWebViewManager.getInstance().getWebView()).getLastLoadedUrl();
        assertTrue(session, session.contains("action=" + LcdWebViewManager.WebViewAction.toPath(
                LcdWebViewManager.WebViewAction.CREATE_SESSION)));
    }

    @SuppressWarnings("unchecked")
    private static Map<AppConfig.ConfigKey, String> configMap() throws Exception {
        // Reflection returns the static map object itself, so a put here changes what AppConfig
        // reports.
        Field f = AppConfig.class.getDeclaredField("sConfigMap");
        f.setAccessible(true);
        return (Map<AppConfig.ConfigKey, String>) f.get(null);
    }

    /**
     * The getters read the application meta-data on each call, so edits to the bundle show at once
     * without creating the activity again.
     */
    @Test
    public void contentProviderReadsVersionsFromMetaData() throws Exception {
        Dot dot = TestHost.createdDot().get();
        assertEquals(335, PlatformContentProvider.getMainVersion());
        assertEquals(0, PlatformContentProvider.getPatchVersion());
        assertEquals(32221808, PlatformContentProvider.getMainVersionSize());

        android.os.Bundle meta = shadowOf(dot.getPackageManager())
                .getInternalMutablePackageInfo(dot.getPackageName()).applicationInfo.metaData;
        meta.putString("mainVersion", "401");
        meta.putString("patchVersion", "7");
        assertEquals(401, PlatformContentProvider.getMainVersion());
        assertEquals(7, PlatformContentProvider.getPatchVersion());
        // A patch version that is not a number reads as 0.
        meta.putString("patchVersion", "seven");
        assertEquals(0, PlatformContentProvider.getPatchVersion());
    }

    /**
     * Worked case: 360 dp / 320 gives scale 1.125; 568 × 1.125 = 639 dp, which is 1917 px at
     * density 3; (1920 − 1917) / 2 = 1.5, giving top 1.
     */
    @Test
    public void autofitFrameFollowsTheScreen() throws Exception {
        // 1080x1920 at density 3: 16:9 design (320x568), 360 dp wide, centred vertically.
        Dot.AutofitFrame frame = frameOn("w360dp-h640dp-xxhdpi");
        assertEquals(ScreenUtils.AspectRatio.ASPECT_RATIO_16X9, ScreenUtils.getAspectRatio());
        assertEquals(1.125f, frame.viewScale, 0f);
        assertRect(frame, 0, 1, 1080, 1917);
        // 320x470 at density 1: 3:2 design, scale truncated to 5 decimals, centred horizontally.
        frame = frameOn("w320dp-h470dp-mdpi");
        assertEquals(ScreenUtils.AspectRatio.ASPECT_RATIO_3X2, ScreenUtils.getAspectRatio());
        assertEquals(0.97812f, frame.viewScale, 0f);
        // Horizontal centring: (320 − 313) / 2 = 3.5, giving left 3.
        assertRect(frame, 3, 0, 313, 469);
        // Between 3:2 and 16:9 the design that covers more of the screen wins; taller than 18:9 stays 16:9.
        frameOn("w360dp-h600dp-xxhdpi");
        assertEquals(ScreenUtils.AspectRatio.ASPECT_RATIO_16X9, ScreenUtils.getAspectRatio());
        frameOn("w360dp-h520dp-xxhdpi");
        assertEquals(ScreenUtils.AspectRatio.ASPECT_RATIO_3X2, ScreenUtils.getAspectRatio());
        frameOn("w360dp-h760dp-xxhdpi");
        assertEquals(ScreenUtils.AspectRatio.ASPECT_RATIO_16X9, ScreenUtils.getAspectRatio());
        // Clears the ratio this test cached, so it does not carry into what runs next.
        TestHost.set(ScreenUtils.class, "sAspectRatio", null);
    }

    private static Dot.AutofitFrame frameOn(String qualifiers) throws Exception {
        // The qualifiers change the emulated screen before Dot is created, so creating Dot
        // computes the frame for that screen.
        RuntimeEnvironment.setQualifiers(qualifiers);
        TestHost.set(ScreenUtils.class, "sAspectRatio", null);
        TestHost.createdDot();
        return DotBootController.getAutofitFrame();
    }

    private static void assertRect(Dot.AutofitFrame f, int left, int top, int width, int height) {
        // One "left,top WxH" string, so a failure shows all four values at once.
        assertEquals(left + "," + top + " " + width + "x" + height,
                f.viewRect.left + "," + f.viewRect.top + " " + f.viewRect.width + "x" + f.viewRect.height);
    }

    @Test
    public void bootModesGiveTheirServersAndProtocols() throws Exception {
        TestHost.createdDot();
        // After a fresh process no boot mode is set; each named mode then supplies its own start
        // page, API, credentials and sandbox flag.
        assertNull(AppConfig.getBootMode());
        AppConfig.setBootMode("production_dot_aws");
        assertEquals(PRODUCTION + "/start", AppConfig.getStartPageURL());
        assertEquals(PRODUCTION + "/api", AppConfig.getApiEndpoint());
        assertFalse(AppConfig.isRalnevanSandbox());
        assertEquals("product-consumer-key", AppConfig.getConsumerKey());
        AppConfig.setBootMode("local");
        assertEquals("http://127.0.0.1:8080/api/session", AppConfig.getCreateSessionURL());
        assertEquals("127.0.0.1", AppConfig.getGameServerDomain());
        assertTrue(AppConfig.isRalnevanSandbox());
        assertEquals("sandbox-consumer-secret", AppConfig.getConsumerSecret());
        // The local mode has an empty CDN endpoint.
        assertEquals("", AppConfig.getCdnEndpoint());
        try {
            // An unknown mode name throws and leaves the mode unset, not still "local".
            AppConfig.setBootMode("staging");
            fail();
        } catch (IllegalArgumentException expected) {
            assertNull(AppConfig.getBootMode());
        }
    }

    @Test
    public void cookiesAreReadAsNameValuePairsOfTheGameServer() throws Exception {
        TestHost.createdDot();
        AppConfig.setBootMode("local");
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080", "persistent_a=1");
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080", "flag");
        CookieManager.getInstance().setCookie("http://other.invalid", "persistent_b=2");
        PersistentCookie.setCookie(" tutorial_end ", " 1 ");
        assertEquals("1", PersistentCookie.getValueInOurDomain("persistent_a"));
        // A cookie with no '=' reads as an empty value; a cookie of another host reads as null.
        assertEquals("", PersistentCookie.getValueInOurDomain("flag"));
        // The spaces around " tutorial_end " and " 1 " are gone: the cookie is found under
        // tutorial_end with value 1.
        assertEquals("1", PersistentCookie.getValueInOurDomain("tutorial_end"));
        assertNull(PersistentCookie.getValueInOurDomain("persistent_b"));
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080", "http_session_sid=");
        // A cookie with an empty value still reaches the HTTP client's store, with an empty value.
        assertTrue(PersistentCookie.getSessionId().getCookies().toString().contains("[name: http_session_sid][value: ]"));
        // isTutorialDone follows the tutorial_end cookie: 1 counts as done, 0 does not.
        assertTrue(DotBootController.isTutorialDone());
        PersistentCookie.setCookie("tutorial_end", "0");
        assertFalse(DotBootController.isTutorialDone());
    }
}
