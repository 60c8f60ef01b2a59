/*
 * Robolectric tests of the LCD SDK's session flow: resume opens a createSession web view whose
 * page, played through TestHost.lcdPage, saves a session and closes. The SDK then reports session
 * updates and remote messages into events and errors into errors. Other tests start a local HTTPS
 * LCD service through TestHost.lcdService, whose replies come from the current service function
 * and whose request lines ("METHOD path Bearer token body") collect in requests. These tests check
 * REST calls, session refresh, the single retry after a 401, invitations and account deletion.
 * Social sign-in goes through a proxy activity answered by TestHost.proxyAnswers.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.user.SocialAccount;
import com.obtarel.west.lcd.sdk.user.User;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;


import org.json.JSONObject;
import org.junit.After;
import jp.obtarel.dot.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The LCD session web view and its lcd:// methods, social tokens, REST calls, invitations. */
@RunWith(RobolectricTestRunner.class)
public class LcdSessionTest {

    /**
     * Session JSON template: %s takes the access token; user 42 in JP has the Google store account
     * g-42, which getStoreUserId later returns.
     */
    private static final String SESSION = "{\"accessToken\":\"%s\",\"authToken\":\"au\",\"user\":{\"userId\":42,"
            + "\"country\":\"JP\",\"storeAccount\":{\"storeType\":\"GOOGLE\",\"accountId\":\"g-42\"}}}";

    /**
     * Entries read "update sessionCode userId" or "message type data"; both lists are synchronized
     * because handler calls may arrive from other threads than the test's.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<LCDError> errors = Collections.synchronizedList(new ArrayList<LCDError>());
    private Activity activity;
    /**
     * Stays null in tests without a local service, and tearDown checks it for that reason.
     */
    private HttpsServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Status and body the local LCD service answers with, by path prefix: set by each test. */
    private volatile java.util.function.Function<String, Object[]> service;

    @Before
    public void setUp() throws Exception {
        // A fresh process on a device: the SDK keeps its singletons in statics, which outlive a test here.
        TestHost.freshProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LCDSDK.init(activity, new LCDSDK.EventHandler() {
            @Override public void onSessionUpdate(String sessionCode, User user) {
                events.add("update " + sessionCode + " " + user.getUserId());
            }
            @Override public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess state) { }
            @Override public void onSessionError(LCDError errorInfo) {
                errors.add(errorInfo);
            }
            @Override public void onRemoteMessage(String messageType, String data) {
                events.add("message " + messageType + " " + data);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
            TestHost.setLcdHost("127.0.0.1");
        }
    }

    /** The SDK's web view as the SDK opened it (null if none is open). */
    private String openWebView() {
        // Idling the main looper first runs the posted work that opens the web view, so the URL
        // read afterwards is current.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = LcdWebViewManager.getInstance().getWebView();
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** The session web view's page: the service gave it a session with this token; it saves it and closes. */
    private void pageCreatesSession(String token) throws Exception {
        assertTrue(openWebView().matches("https://127\\.0\\.0\\.1(:\\d+)?/LCDWeb\\.html\\?action=createSession&locale=.*"));
        // The session must be saved before closeWebView, because a close without a saved session
        // ends in a 401 error, as pageErrorTypes shows.
        assertEquals("200 {}", TestHost.lcdPage("saveSessionResponse", String.format(SESSION, token)));
        TestHost.lcdPage("closeWebView", "{}");
    }

    @Test
    public void sessionWebViewCreatesSession() throws Exception {
        // A pause before any resume must not fail.
        LCDSDK.pause(activity); // before any resume: nothing to stop
        LCDSDK.resume(activity);
        assertTrue(openWebView().contains("action=createSession"));
        // showWebView moves the web view process to APPEARED.
        TestHost.lcdPage("showWebView", null);
        assertEquals(LCDSDK.SDKWebViewProcess.APPEARED, LcdWebViewManager.getInstance().getWebViewProcess());
        // A zone at +1h whose daylight saving time starts in the year 3000: today it is not in effect.
        SimpleTimeZone zone = new SimpleTimeZone(3600000, "CET", Calendar.MARCH, -1, Calendar.SUNDAY, 3600000,
                Calendar.OCTOBER, -1, Calendar.SUNDAY, 3600000);
        // The raw offset is 3600000 ms, one hour, and daylight saving runs from the last Sunday of
        // March to the last Sunday of October, but only from the year 3000, so the expected offset
        // is exactly 3600000.
        zone.setStartYear(3000);
        TimeZone deviceZone = TimeZone.getDefault();
        // The default zone is swapped only around getCapabilities and restored before any
        // assertion, so a failing assertion cannot leave the test zone in place for later tests.
        TimeZone.setDefault(zone);
        // substring(4) removes "200 " from the answer.
        JSONObject caps = new JSONObject(TestHost.lcdPage("getCapabilities", null).substring(4));
        TimeZone.setDefault(deviceZone);
        assertEquals(3600000, caps.getInt("timeZoneOffset"));
        assertEquals(activity.getPackageName(), caps.getString("bundleId"));
        // A call whose data is broken or missing is answered with an error.
        assertTrue(TestHost.lcdPage("setStoreType", "{\"storeType\"").startsWith("500 {\"error\":"));
        // With no data the required url key is absent, and the error text is the JSON library's
        // message for a missing key.
        assertEquals("500 {\"error\":\"No value for url\"}", TestHost.lcdPage("launchBrowser", null));
        assertEquals("200 {}", TestHost.lcdPage("setStoreType", "{\"storeType\":\"GOOGLE\",\"googleClientId\":\"cid\",\"googleSenderId\":\"sid\"}"));
        // The client id sent with setStoreType is kept statically in Capabilities.
        assertEquals("cid", Capabilities.getGoogleClientId());
        assertEquals("200 {}", TestHost.lcdPage("saveSessionResponse", String.format(SESSION, "at1")));
        // getCredentials answers with the saved access and auth tokens and the user id from the
        // saved session.
        assertEquals("200 {\"accessToken\":\"at1\",\"authToken\":\"au\",\"userId\":42}", TestHost.lcdPage("getCredentials", null));
        assertEquals("200 {}", TestHost.lcdPage("sendExternalMessage", "{\"messageType\":\"gift\",\"data\":\"7\"}"));
        TestHost.lcdPage("closeWebView", "{}");

        // The message is reported as soon as it is sent, while the session update waits for
        // closeWebView, so "message" comes before "update" even though the session was saved
        // first.
        assertEquals("[message gift 7, update at1 42]", events.toString());
        assertEquals(LCDSDK.SDKWebViewProcess.FINISHED, LcdWebViewManager.getInstance().getWebViewProcess());
        assertEquals("at1", LCDSDK.getAccessToken());
        assertEquals("g-42", LCDSDK.getCurrentUser().getStoreAccount().getStoreUserId());
        // The access token is stored in the LCDSDK.Credentials preferences.
        assertEquals("at1", activity.getSharedPreferences("LCDSDK.Credentials", Context.MODE_PRIVATE).getString("accessToken", null));
    }

    @Test
    public void pageErrorTypes() throws Exception {
        // Each pair maps the page's error type to the LCDError type expected; code 409 and message
        // "m" pass through unchanged.
        String[][] cases = {{"network", "NETWORK_ERROR"}, {"cancel", "USER_CANCEL"}, {"server", "LCD_ERROR"}};
        for (String[] c : cases) {
            // Each close ends the web view, so every case resumes again to open a new one.
            LCDSDK.resume(activity);
            openWebView();
            TestHost.lcdPage("closeWebView", "{\"error\":{\"type\":\"" + c[0] + "\",\"code\":409,\"message\":\"m\"}}");
            LCDError e = errors.get(errors.size() - 1);
            assertEquals(c[1] + " 409 m", e.getErrorType() + " " + e.getErrorCode() + " " + e.getErrorMessage());
        }
        // The page closes without having saved a session.
        LCDSDK.resume(activity);
        openWebView();
        TestHost.lcdPage("closeWebView", "{}");
        // Index 3 is the fourth error: three from the loop, then this close without a saved
        // session, reported with code 401 and no access token kept.
        assertEquals(401, errors.get(3).getErrorCode());
        assertNull(LCDSDK.getAccessToken());

        // A page that cannot load fails at once; a retry inside its 10 s load timeout keeps the new page.
        LCDSDK.resume(activity);
        openWebView();
        WebView failed = LcdWebViewManager.getInstance().getWebView();
        // ERROR_HOST_LOOKUP delivered through the web view's own client is reported at once as
        // NETWORK_ERROR.
        shadowOf(failed).getWebViewClient().onReceivedError(failed, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://127.0.0.1/");
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, errors.get(errors.size() - 1).getErrorType());
        LCDSDK.resume(activity);
        openWebView();
        TestHost.lcdPage("showWebView", null);
        // 10500 ms is the 10 s load timeout plus half a second, after which the newly shown page
        // must still be open.
        Thread.sleep(10500);
        assertNotNull(openWebView());
    }

    @Test
    public void socialTokensThroughProxyActivity() throws Exception {
        final List<String> tokens = new ArrayList<>();
        // Facebook: its app answers the proxy with an access token.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        SocialAccount.getFacebookToken(activity, "fb-app", tokens::add);
        // The proxy's result carries access_token, which the callback receives wrapped as
        // socialAccessToken JSON.
        TestHost.proxyAnswers(activity, new Intent().putExtra("access_token", "fbtok"));
        assertEquals("[{\"socialAccessToken\":\"fbtok\"}]", tokens.toString());

        // Google: nobody signed in yet, so the app asks first; sign-in, then a silent sign-in for the ID token.
        SocialAccount.getGoogleAccount(activity, tokens::add);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pre_permission_request_dialog_title), shadowOf(ask).getTitle().toString());
        // The neutral button takes the user past the pre-permission dialog to Google sign-in.
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.proxyAnswers(activity, new Intent().putExtra("email", "p@example.com").putExtra("idToken", "gtok"));
        // The Google token arrives asynchronously after the silent sign-in, so the test waits for
        // a second entry.
        TestHost.waitFor(() -> tokens.size() == 2);
        assertEquals("{\"socialAccessToken\":\"gtok\"}", tokens.get(1));
        // A sign-in that fails still answers RESULT_OK, with no account in it: the caller gets null.
        SocialAccount.getGoogleAccount(activity, tokens::add);
        TestHost.proxyAnswers(activity, new Intent());
        // The third entry is null because the answer holds no account.
        assertNull(tokens.get(2));
    }

    @Test
    public void loadTimeoutWhileHostFinishes() throws Exception {
        final List<String> results = new ArrayList<>();
        LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.LOAD_ACCOUNT, null,
                new LcdWebViewManager.WebViewCallback() {
                    @Override public void onSuccess(JSONObject result) {
                        results.add("success");
                    }
                    @Override public void onFailure(LCDError e) {
                        // Each failure also records whether it ran on the main looper, which the
                        // test expects it to.
                        results.add(e.getErrorType() + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
                    }
                });
        openWebView();
        // The page never loads, and the host finishes meanwhile: the timeout ends the flow once, on the
        // main thread, and closes the web view, so the next flow can open one.
        activity.finish();
        // Waiting half a second past the 10 s timeout, then idling the main looper, runs the
        // posted failure; the list must hold exactly one failure and the web view must be gone.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[NETWORK_ERROR on main true]", results.toString());
        assertNull(LcdWebViewManager.getInstance().getWebView());
    }

    private void startService() throws Exception {
        // The lambda reads the service field on each request, so a test can set or replace the
        // replies after the server starts.
        server = TestHost.lcdService(requests, r -> service.apply(r));
    }

    @Test
    public void reportEventAndRestErrors() throws Exception {
        startService();
        // Only the battle category gets 200; any other request gets 404 with body "no such event".
        service = r -> r.startsWith("POST /analytics/battle/") ? new Object[] {200, "{}"} : new Object[] {404, "no such event"};
        final List<String> results = new ArrayList<>();
        // On success the callback gets a null error, which String.valueOf records as "null".
        LCDSDK.reportEvent("battle", "win", 5L, "p", "s", e -> results.add(String.valueOf(e)));
        TestHost.waitFor(() -> results.size() == 1);
        LCDSDK.reportEvent("shop", "open", 6L, null, null, e -> results.add(String.valueOf(e)));
        TestHost.waitFor(() -> results.size() == 2);
        // With no session, the bearer token is the text null; the body carries payload,
        // playerState and eventTime 5.
        assertTrue(requests.get(0), requests.get(0).matches(
                "POST /analytics/battle/win\\?eventType=GAME Bearer null \\{\"payload\":\"p\",\"playerState\":\"s\",\"eventTime\":5}"));
        // A 404 becomes LCD_ERROR with the HTTP status as code and the response body as message.
        assertEquals("[null, LCDError[LCD_ERROR, 404, no such event]]", results.toString());

        // The service cannot be reached.
        server.stop(0);
        // Nulling the field keeps tearDown from stopping the server a second time.
        server = null;
        LCDSDK.reportEvent("battle", "win", null, null, null, e -> results.add(e.getErrorType() + " " + e.getErrorCode()));
        TestHost.waitFor(() -> results.size() == 3);
        // An unreachable service is reported as NETWORK_ERROR with code 0, as no HTTP status was
        // received.
        assertEquals("NETWORK_ERROR 0", results.get(2));
        // tearDown skips the host reset once server is null, so the test resets the host itself.
        TestHost.setLcdHost("127.0.0.1");
    }

    @Test
    public void sessionRefreshAndInvitations() throws Exception {
        startService();
        // GET /session answers with a session holding at2; the invitation request for source
        // UNKNOWN answers with invitation content; anything else gets 404 with an empty body.
        service = r -> r.startsWith("GET /session ") ? new Object[] {200, String.format(SESSION, "at2")}
                : r.startsWith("GET /invitation/?source=UNKNOWN ") ? new Object[] {200, "{\"url\":\"u\",\"message\":\"join me\","
                        + "\"subject\":\"s\",\"facebookAppId\":\"f\",\"name\":\"n\",\"caption\":\"c\",\"picture\":\"p\"}"}
                : new Object[] {404, ""};
        LCDSDK.resume(activity);
        pageCreatesSession("at1");
        // With a session, the next resume refreshes it by REST.
        LCDSDK.pause(activity);
        LCDSDK.resume(activity);
        // Resuming with a saved session sends GET /session with the current token at1, and the
        // session with at2 brings a second update.
        TestHost.waitFor(() -> events.size() == 2);
        assertEquals("[update at1 42, update at2 42]", events.toString());
        assertEquals("GET /session Bearer at1 ", requests.get(0));

        // Invitation source: the content is fetched, then copied for an unknown source.
        final List<String> results = new ArrayList<>();
        User user = LCDSDK.getCurrentUser();
        // For source UNKNOWN the fetched message "join me" is copied to the clipboard and the
        // callback gets a null error.
        user.openExternalInvitationUI(activity, "UNKNOWN", e -> results.add(String.valueOf(e)));
        TestHost.waitFor(() -> results.size() == 1);
        assertEquals("null", results.get(0));
        assertEquals("join me", ((android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // Invitation UI: the page fails once, the session is refreshed and the UI opened again.
        user.openInvitationUI(activity, e -> results.add(String.valueOf(e)));
        // The invitation UI is loaded from the local service's host and port.
        assertTrue(openWebView().matches("https://127\\.0\\.0\\.1:\\d+/invitation/ui/index\\.html\\?locale=.*"));
        // A 401 from the page makes the SDK refresh the session and open the invitation UI again.
        TestHost.lcdPage("closeWebView", "{\"error\":{\"type\":\"server\",\"code\":401,\"message\":\"expired\"}}");
        TestHost.waitFor(() -> LcdWebViewManager.getInstance().getWebView() != null);
        assertTrue(openWebView().contains("/invitation/ui/index.html"));
        TestHost.lcdPage("closeWebView", "{}");
        assertEquals("[null, null]", results.toString());
        // The refresh sends the current token, at2, and the reopened UI closes normally, giving a
        // second null result.
        assertEquals("GET /session Bearer at2 ", requests.get(requests.size() - 1));
    }

    @Test
    public void restRetriesOnceAfter401() throws Exception {
        startService();
        final String content = "{\"url\":\"u\",\"message\":\"m\",\"subject\":\"s\",\"facebookAppId\":\"f\","
                + "\"name\":\"n\",\"caption\":\"c\",\"picture\":\"p\"}";
        // Only a request with bearer at2 gets the content; every other request gets 401 "expired".
        service = r -> r.contains(" Bearer at2 ") ? new Object[] {200, content} : new Object[] {401, "expired"};
        LCDSDK.resume(activity);
        pageCreatesSession("at1");
        final List<String> results = new ArrayList<>();
        User.OpenInvitationSourceCallback callback = (e, url, message, subject, fb, name, caption, picture) ->
                results.add(e == null ? message : e.getErrorType() + " " + e.getErrorCode() + " " + e.getErrorMessage());
        // The token has expired: a new session is made in the web view and the request sent again with it.
        LCDSDK.getCurrentUser().openInvitationSource(activity, "SMS", callback);
        // The 401 to at1 opens a session web view, which this test answers with a session holding
        // at2.
        TestHost.waitFor(() -> LcdWebViewManager.getInstance().getWebView() != null);
        pageCreatesSession("at2");
        TestHost.waitFor(() -> results.size() == 1);
        assertEquals("m", results.get(0));
        // The request is sent once with at1 and once more with the new token at2.
        assertEquals("[GET /invitation/?source=SMS Bearer at1 , GET /invitation/?source=SMS Bearer at2 ]", requests.toString());

        // A second 401 after the new session goes to the caller.
        service = r -> new Object[] {401, "expired"};
        // Every request now fails: the call with at2 gets 401, a session with at3 is made, the
        // retry with at3 gets 401 too, and that error goes to the caller. Two more requests make
        // four in all, so the retry happens only once.
        LCDSDK.getCurrentUser().openInvitationSource(activity, "SMS", callback);
        TestHost.waitFor(() -> LcdWebViewManager.getInstance().getWebView() != null);
        pageCreatesSession("at3");
        TestHost.waitFor(() -> results.size() == 2);
        assertEquals("LCD_ERROR 401 expired", results.get(1));
        assertEquals(4, requests.size());
    }

    @Test
    public void deleteAccountOfUserWithoutStoreAccount() throws Exception {
        startService();
        service = r -> new Object[] {200, "{\"newUserId\":43,\"oldUserId\":42}"};
        LCDSDK.resume(activity);
        openWebView();
        // The saved user has only an id, with no country and no store account.
        TestHost.lcdPage("saveSessionResponse", "{\"accessToken\":\"at1\",\"authToken\":\"au\",\"user\":{\"userId\":42}}");
        TestHost.lcdPage("closeWebView", "{}");
        final List<String> results = new ArrayList<>();
        // The callback gets the new user id, the old one and the error.
        LCDSDK.getCurrentUser().deleteAccount(activity, (newId, oldId, e) -> results.add(newId + " " + oldId + " " + e));
        TestHost.waitFor(() -> results.size() == 1);
        assertEquals("43 42 null", results.get(0));
        // The delete request uses user id 42 and the saved token at1, and the reply's ids come
        // back as 43 and 42 with no error.
        assertEquals("GET /user/delete/42/null?isRestorable=true Bearer at1 ", requests.get(0));
    }
}
