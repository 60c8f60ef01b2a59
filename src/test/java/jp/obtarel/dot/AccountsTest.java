/*
 * Passes commands with JSON arguments to TestHost.page on a booted Dot and checks what each
 * numbered callback receives, plus the LCD web view's loaded URL, started intents, cookies and log
 * lines. Each test starts from setUp's state: a fresh login, no Google account, a requested
 * session and the LCD session token "at1". Commands that open the LCD web view are finished by
 * lcdCloses, which reads the action from the loaded URL and then closes the page with a given
 * result. Commands that go over REST reach a local HTTPS server built by lcdService, which records
 * request lines in requests; tearDown stops that server and points the LCD host back at 127.0.0.1.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Accounts and the platform's other commands, through the LCD SDK with a session of user 42. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Rebuilt by setUp before each test; tests use it for its package manager, started activities
     * and root view.
     */
    private Dot dot;
    /**
     * Stays null until a test calls lcdService, so tearDown stops the server and resets the host
     * only in tests that started one.
     */
    private HttpsServer service;
    /**
     * Request lines the local service records, read by index in delinkAndUndelinkOverRest; the
     * list is synchronized because the server's handler thread adds to it while the test thread
     * reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        TestHost.freshLogin();
        // Clears the field so that no Google account counts as signed in, which sends
        // getCurrentGoogleAccount through the dialog and sign-in path.
        TestHost.set(GoogleSignIn.class, "lastSignedInAccount", null);
        dot = TestHost.bootedDot();
        Credentials.requestSession(dot, Credentials.LifecycleEvent.START, null);
        // The first REST request is expected to carry this token, "at1", as its Bearer value.
        TestHost.lcdSession("at1");
    }

    @After
    public void tearDown() throws Exception {
        // Restores the log flag that platformExtras turns on, so the next test does not start with
        // local log output.
        Log.setDebugLogFlag(Log.printLocation.printLog_None);
        if (service != null) {
            service.stop(0);
            TestHost.setLcdHost("127.0.0.1");
        }
    }

    /** The LCD web view the command opened: its action, then the page closes with this result. */
    private String lcdCloses(String result) throws Exception {
        // Taken before the page is closed with the result.
        String url = shadowOf(LcdWebViewManager.getInstance().getWebView()).getLastLoadedUrl();
        TestHost.lcdPage("closeWebView", result);
        return url.replaceFirst("https://[^/]+/(LCDWeb\\.html\\?action=)?([a-zA-Z]+).*", "$2");
    }

    @Test
    public void linkLoadAndUpgradeInLcdWebView() throws Exception {
        TestHost.page("linkAccount", "{\"callback\":\"1\"}");
        assertEquals("linkAccount", lcdCloses("{}"));
        assertEquals("{ \"success\":true}", TestHost.awaitCallback(1));
        TestHost.page("loadAccount", "{\"callback\":\"2\"}");
        // The user ids in the page's result are copied into the callback.
        assertEquals("loadAccount", lcdCloses("{\"newUserId\":43,\"oldUserId\":42}"));
        assertEquals("{ \"success\":true,\"newUserId\":43,\"oldUserId\":42}", TestHost.awaitCallback(2));
        TestHost.page("executeUserUpgrade", "{\"callback\":\"3\"}");
        // The upgrade opens the same linkAccount action, and its callback uses the unquoted
        // {success:true} form.
        assertEquals("linkAccount", lcdCloses("{}"));
        assertEquals("{success:true}", TestHost.awaitCallback(3));

        // The page fails; the upgrade is cancelled.
        TestHost.page("loadAccount", "{\"callback\":\"4\"}");
        // A server error's message becomes the callback's reason.
        lcdCloses("{\"error\":{\"type\":\"server\",\"code\":409,\"message\":\"already linked\"}}");
        assertEquals("{ \"success\":false,\"reason\":\"already linked\"}", TestHost.awaitCallback(4));
        TestHost.page("executeUserUpgrade", "{\"callback\":\"5\"}");
        // A cancel reports plain failure, with no reason.
        lcdCloses("{\"error\":{\"type\":\"cancel\",\"code\":-1,\"message\":\"c\"}}");
        assertEquals("{success:false}", TestHost.awaitCallback(5));
    }

    @Test
    public void delinkAndUndelinkOverRest() throws Exception {
        // No LCD service can be reached.
        TestHost.page("delinkAccount", "{\"callback\":\"1\"}");
        // Only the failure prefix is checked; the text of the reason is left open.
        assertTrue(TestHost.awaitCallback(1).startsWith("{ \"success\":false,\"reason\":"));

        // Maps request-line prefixes to bodies: a delink of user 42 gives user 43 and the new
        // token at2, and an undelink of 43 returns to 42; any other request gets null, and so a
        // 404.
        lcdService(r -> r.startsWith("GET /user/delink/42/g-42 ") ? "{\"newUserId\":43,\"oldUserId\":42,\"accessToken\":\"at2\","
                + "\"user\":{\"userId\":43}}" : r.startsWith("GET /user/undelink/43/g-42 ") ? "{\"newUserId\":42,\"oldUserId\":43,"
                + "\"user\":{\"userId\":42}}" : null);
        TestHost.page("delinkAccount", "{\"callback\":\"2\"}");
        assertEquals("{ \"success\":true,\"newUserId\":43,\"oldUserId\":42}", TestHost.awaitCallback(2));
        // The token from the delink body has replaced at1.
        assertEquals("at2", LCDSDK.getAccessToken());
        TestHost.page("undelinkAccount", "{\"callback\":\"3\"}");
        assertEquals("{ \"success\":true,\"newUserId\":42,\"oldUserId\":43}", TestHost.awaitCallback(3));
        // A repeated undelink is expected to fail, since the answer serves an undelink only for
        // user 43.
        TestHost.page("undelinkAccount", "{\"callback\":\"4\"}");
        assertTrue(TestHost.awaitCallback(4).startsWith("{ \"success\":false,"));
        assertEquals("GET /user/delink/42/g-42 Bearer at1 ", requests.get(0));
    }

    @Test
    public void socialAccountTokens() throws Exception {
        // No Facebook app: no token.
        TestHost.page("getCurrentFacebookAccount", "{\"callback\":\"1\"}");
        assertTrue(TestHost.awaitCallback(1).startsWith("{ \"success\":false,"));
        // That request has ended: the app's next resume answers it no more.
        Dot.gameViewController.getWebView().evaluateJavascript("ended", null);
        PlatformProxyUtil.resume(dot);
        PlatformProxyUtil.mWebViewClient.callCallback();
        ShadowLooper.idleMainLooper();
        assertEquals("ended", shadowOf(Dot.gameViewController.getWebView()).getLastEvaluatedJavascript());
        // With the Facebook proxy-auth activity registered, the next request can go on to the
        // proxy.
        shadowOf(dot.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        TestHost.page("getCurrentFacebookAccount", "{\"callback\":\"2\"}");
        // The intent's access_token extra comes back as socialAccessToken.
        TestHost.proxyAnswers(dot, new Intent().putExtra("access_token", "fbtok"));
        assertEquals("{ \"success\":true,\"socialAccessToken\":\"fbtok\"}", TestHost.awaitCallback(2));

        // Google: the app asks first, then sign-in.
        TestHost.page("getCurrentGoogleAccount", "{\"callback\":\"3\"}");
        // The neutral button of the dialog shown first lets the request continue to sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The idToken extra, not the email, comes back as socialAccessToken.
        TestHost.proxyAnswers(dot, new Intent().putExtra("email", "p@example.com").putExtra("idToken", "gtok"));
        assertEquals("{ \"success\":true,\"socialAccessToken\":\"gtok\"}", TestHost.awaitCallback(3));
    }

    @Test
    public void userLanguageAndMailer() throws Exception {
        TestHost.page("peopleGetCurrentUser", "{\"callback\":\"1\"}");
        // Both user commands are checked only by prefix, with the id of the session's user 42.
        assertTrue(TestHost.awaitCallback(1).startsWith("{success:true, id:\"42\""));
        TestHost.page("userInfo", "{\"callback\":\"2\"}");
        assertTrue(TestHost.awaitCallback(2).startsWith("{success:true, id:\"42\""));
        // The profile screen has no LCD counterpart: nothing opens.
        TestHost.page("ralnevanProfile", "{}");
        assertEquals(null, shadowOf(dot).getNextStartedActivity());

        TestHost.page("setLanguageSetting", "{\"callback\":\"3\",\"language\":\"fr\"}");
        assertEquals("{ \"success\":true,\"language\":\"fr\"}", TestHost.awaitCallback(3));
        // The language is also stored as a cookie for the game server's URL.
        assertTrue(CookieManager.getInstance().getCookie(AppConfig.makeGameServerURL("")).contains("ci_applanguage=fr"));
        TestHost.page("getLanguageSetting", "{\"callback\":\"4\"}");
        assertEquals("{ \"success\":true,\"language\":\"fr\"}", TestHost.awaitCallback(4));

        TestHost.page("launchMailer", "{\"title\":\"Help\",\"mailContent\":\"body\",\"recipient\":\"s@example.com\"}");
        Intent mail = shadowOf(dot).getNextStartedActivity();
        // The action, mailto URI, subject and text are joined with spaces and compared as a single
        // string.
        assertEquals(Intent.ACTION_SENDTO + " mailto:s@example.com Help body", mail.getAction() + " " + mail.getData() + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void platformExtras() throws Exception {
        TestHost.page("sendAdCustomEvent", "{\"callback\":\"1\",\"eventID\":\"e1\"}");
        // Without a service the event fails, but the callback still echoes the eventID.
        assertEquals("{\"success\":false, \"eventID\":\"e1\"}", TestHost.awaitCallback(1));
        lcdService(r -> r.startsWith("POST /analytics/ad/e1") ? "{}" : null);
        TestHost.page("sendAdCustomEvent", "{\"callback\":\"2\",\"eventID\":\"e1\"}");
        assertEquals("{\"success\":true, \"eventID\":\"e1\"}", TestHost.awaitCallback(2));

        // Invitation UI: dismissed, then the page fails (and the session refresh too): dismissed again.
        TestHost.page("openPlayerInviter", "{\"message\":\"m\",\"imageUrl\":\"u\",\"onInvitedCallBack\":\"3\",\"onDismissCallback\":\"4\"}");
        // The inviter's URL has no action query, so lcdCloses gives the path word "invitation";
        // closing with {} answers the dismiss callback 4 with {}.
        assertEquals("invitation", lcdCloses("{}"));
        assertEquals("{}", TestHost.awaitCallback(4));
        TestHost.page("openPlayerInviter", "{\"message\":\"m\",\"imageUrl\":\"u\",\"onInvitedCallBack\":\"5\",\"onDismissCallback\":\"6\"}");
        // A server error on the page still ends in the dismiss callback, 6.
        lcdCloses("{\"error\":{\"type\":\"server\",\"code\":500,\"message\":\"m\"}}");
        assertEquals("{}", TestHost.awaitCallback(6));

        // No counterpart on LCD: the callback's error, or a log line.
        String[] ads = {"showAdIconListView", "showAdPopupDialog", "showAdOfferwall"};
        // The three ad commands use callbacks 7, 8 and 9, and each expects failure.
        for (int i = 0; i < ads.length; i++) {
            TestHost.page(ads[i], "{\"frameID\":\"1\",\"callback\":\"" + (7 + i) + "\"}");
            assertEquals("{\"success\":false}", TestHost.awaitCallback(7 + i));
        }
        TestHost.page("setRalnevanDashboardListener", "{\"onOpenCallback\":\"10\",\"onDismissCallback\":\"11\",\"onErrorCallback\":\"12\"}");
        // Only the error callback, 12, is answered.
        assertEquals("{\"error\":true}", TestHost.awaitCallback(12));
        TestHost.page("easylogin", "{\"callback\":\"13\",\"nickname\":\"n\",\"birthday\":\"2000-01-01\",\"gender\":\"1\"}");
        assertEquals("{ \"success\":false,\"reason\":\"easy login is not available on this platform\"}", TestHost.awaitCallback(13));
        // Local log output is switched on so that the next commands' messages show up in
        // ShadowLog.
        Log.setDebugLogFlag(Log.printLocation.printLog_Local);
        for (String command : new String[] {"showCommunity", "ralnevanContact", "ralnevanLegal", "hideAdIconListView", "resetRalnevanDashboardListener"}) {
            TestHost.page(command, "{}");
        }
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlatformProxy")) {
            // Stripping the suffix reduces each message to its feature name: "contact is not
            // available on this platform" becomes "contact".
            logged.append(item.msg.replace(" is not available on this platform", "")).append(',');
        }
        // (the page's showCommunity has no error handler: it does nothing)
        assertEquals("contact,legal,ad icon list,dashboard,", logged.toString());

        // The platform button (it opens the community, which is not on LCD), and the user id label.
        TestHost.page("setRalnevanButtonVisible", "{\"visible\":\"true\"}");
        android.view.ViewGroup frame = Dot.gameViewController.getFrameView();
        // The button is taken as the frame's last child.
        View button = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.performClick());
        // Clicking the button logs the community error as the first line under the
        // GameViewController tag.
        assertEquals("showCommunity error:community is not available on this platform",
                ShadowLog.getLogsForTag("GameViewController").get(0).msg);
        TestHost.page("setRalnevanButtonVisible", "{\"visible\":\"false\"}");
        assertEquals(View.GONE, button.getVisibility());
        // The child count is taken before the label is shown, so that hiding it must bring the
        // root view back to the same count.
        int views = dot.rootView.getChildCount();
        dot.showRalnevanUserIdLabel("42");
        TestHost.page("hideRalnevanUserIdLabel", "{}");
        assertEquals(views, dot.rootView.getChildCount());
    }

    /** The local LCD service: 200 with answer's body, or 404. */
    private void lcdService(Function<String, String> answer) throws Exception {
        // Wraps the answer so that a null body becomes a 404, and any other body a 200 carrying
        // that text.
        service = TestHost.lcdService(requests, r -> {
            String body = answer.apply(r);
            return new Object[] {body == null ? 404 : 200, String.valueOf(body)};
        });
    }
}
