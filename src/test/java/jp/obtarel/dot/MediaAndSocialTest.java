/*
 * Boots Dot and sends page commands through TestHost.page, reading answers with awaitCallback by
 * callback id, to check video playback, the WebSocket relay, the Twitter OAuth flow and Play Games
 * calls. Video is observed through the VideoViewController's private mediaPlayer and Robolectric's
 * ShadowMediaPlayer, and WebSocket through a local EchoServer on a free port. Twitter runs against
 * a TwitterApiStandIn whose URLs reach twitter4j through system properties, with the browser round
 * trip replayed through IntentProxyActivity. Play Games is driven by answering the sign-in
 * activity result and reading extras of the UI intents it starts.
 */
package jp.obtarel.dot;

import static jp.obtarel.dot.TestHost.awaitCallback;
import static jp.obtarel.dot.TestHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.ralnevan.android.sphybrid.AppConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import twitterapi.TwitterApiStandIn;

/** The page's video, WebSocket, Twitter and Play Games commands (behind the end-of-service check). */
@RunWith(RobolectricTestRunner.class)
public class MediaAndSocialTest {

    /**
     * Creates a Dot, shows the splash and idles the main looper, so the booted app's controllers
     * exist before page commands are sent.
     */
    private static ActivityController<Dot> booted() throws Exception {
        ActivityController<Dot> controller = TestHost.createdDot();
        controller.get().showSplash();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void playVideoFromAssetsOrCacheFollowsPageAndActivityPauses() throws Exception {
        // Every data source reports a 1000 ms length with no preparation delay, so any file, even
        // a one-byte one, can be prepared, played and finished.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<Dot> controller = booted();
        VideoViewController video = DotBootController.getVideoViewController();

        page("playVideo", "{\"callback\":1,\"file\":\"sample\"}");
        // Read by reflection because the controller keeps the player in a private field; it is
        // read again after the next playVideo in case that play made a new one.
        MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
        assertEquals(VideoViewController.State.PLAYING, video.getVideoState());
        // With no volume in the request, the player starts at the engine's background-music
        // volume.
        assertEquals(Cocos2dxHelper.getBackgroundMusicVolume(), shadowOf(player).getLeftVolume(), 0f);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Paused by the page: the activity's pause and resume leave it paused.
        page("pauseVideo", "{}");
        controller.pause();
        controller.resume();
        assertEquals(VideoViewController.State.PAUSED, video.getVideoState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // Resumed by the page first, so the next pause is the activity's alone and its resume
        // plays on.
        page("resumeVideo", "{}");
        // Paused by the activity: its resume plays on.
        controller.pause();
        assertEquals(VideoViewController.State.PAUSED, video.getVideoState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Callback 1 answers "{}" when playback ends, after which the state is STOPPED.
        assertEquals("{}", awaitCallback(1));
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());

        // Not in the assets: the copy the engine cached, at the page's volume; then stopped.
        String dir = AppConfig.getClientContentDirectoryPath();
        // A relative content directory sits under the engine's writable path: "abc" becomes
        // WRITABLE/abc, while "/abc" is used as it is.
        File cached = new File((dir.startsWith("/") ? "" : Cocos2dxHelper.getCocos2dxWritablePath() + "/") + dir,
                "Content/lang/video/cached.m4v");
        cached.getParentFile().mkdirs();
        // One byte is enough, since the media info provider, not the file, sets the length.
        Files.write(cached.toPath(), new byte[] {0});
        page("playVideo", "{\"callback\":2,\"file\":\"cached\",\"volume\":\"0.25\"}");
        player = ReflectionHelpers.getField(video, "mediaPlayer");
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());
        // The request's volume string "0.25" becomes the player's left volume 0.25 instead of the
        // music volume.
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);
        page("stopVideo", "{}");
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());

        page("playVideo", "{\"callback\":3,\"file\":\"missing\"}");
        // A name found neither in the assets nor in the cache answers fileNotExist through its
        // callback instead of playing.
        assertEquals("{\"fileNotExist\":true}", awaitCallback(3));
    }

    /** Echoes text as "echo:TEXT"; in mo mode answers a PUB frame with a MSG frame of the same body. */
    static class EchoServer extends WebSocketServer {
        EchoServer(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onError(WebSocket conn, Exception ex) { }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // A "PUB\t" prefix is swapped for "MSG\t" with the body kept, so "PUB\tbonjour" comes
            // back as "MSG\tbonjour"; any other text gets "echo:" in front.
            conn.send(message.startsWith("PUB\t") ? "MSG\t" + message.substring(4) : "echo:" + message);
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read and released when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String open(int id, int port, String mo) {
        // The callback ids are the socket id followed by one digit: 1 onmessage, 2 onerror, 3
        // onopen, 4 onclose, so socket 1 uses 11 to 14 and socket 5 reports errors on 52.
        return "{\"event\":\"open\",\"url\":\"ws://127.0.0.1:" + port + "\",\"id\":" + id + ",\"mo\":" + mo
                + ",\"ids\":{\"onmessage\":" + id + "1,\"onerror\":" + id + "2,\"onopen\":" + id + "3,\"onclose\":" + id + "4}}";
    }

    @Test
    public void websocketOpenSendCloseReachThePageWithTheirIds() throws Exception {
        booted();
        int port = freePort();
        EchoServer server = new EchoServer(port);
        server.start();
        // Polls every 20 ms for up to five seconds until a TCP connect succeeds, since start()
        // runs the server on its own thread and returns before it listens.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(System.currentTimeMillis() < end);
            }
        }
        try {
            page("websocket", open(1, port, "false"));
            assertEquals("{}", awaitCallback(13));
            page("websocket", "{\"event\":\"send\",\"id\":1,\"data\":\"he said \\\"hi\\\"\"}");
            // The echo keeps the escaped quotes, and the answer object has an unquoted data key.
            assertEquals("{data:\"echo:he said \\\"hi\\\"\"}", awaitCallback(11));
            page("websocket", "{\"event\":\"close\",\"id\":1}");
            // Close answers onclose (14) with code 1000 and an empty reason.
            assertEquals("1000, \"\"", awaitCallback(14));

            page("websocket", open(2, freePort(), "null"));
            // Nothing listens on a fresh free port, so the connect fails and onerror (22) carries
            // the ConnectException.
            assertTrue(awaitCallback(22).contains("ConnectException"));
            // A send while the handshake is still pending goes to onerror.
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                page("websocket", open(5, silent.getLocalPort(), "null"));
                page("websocket", "{\"event\":\"send\",\"id\":5,\"data\":\"early\"}");
                assertTrue(awaitCallback(52).contains("WebsocketNotConnectedException"));
            }

            // mo mode: PUB frames go out through the engine's encoder, MSG frames come back decoded.
            page("websocket", open(3, port, "true"));
            // Waiting for onopen (33) makes sure the socket is open before the PUB frame is sent.
            awaitCallback(33);
            page("websocket", "{\"event\":\"send\",\"id\":3,\"data\":\"PUB\\tbonjour\"}");
            // The echo server turns the PUB frame into MSG, and onmessage (31) gets only the body.
            assertEquals("{data:\"bonjour\"}", awaitCallback(31));
            // An open without "mo" keeps the mode; a PUB the encoder refuses is not sent.
            page("websocket", open(4, port, "null"));
            awaitCallback(43);
            page("websocket", "{\"event\":\"send\",\"id\":4,\"data\":\"PUB\\t\"}");
            // An empty PUB body is refused, so onmessage (41) gets a data value starting with ERR
            // and a tab rather than a server reply.
            assertTrue(awaitCallback(41).startsWith("{\"data\":ERR\t"));
        } finally {
            // Java-WebSocket 1.3.0's stop() joins its selector thread with no time limit, and that join can hang.
            Thread stopper = new Thread(() -> {
                try {
                    server.stop();
                } catch (Exception ignored) {
                }
            });
            stopper.setDaemon(true);
            stopper.start();
            stopper.join(5000);
        }
    }

    /**
     * Static and set up only while null, so the twitter4j system properties set along with it keep
     * pointing at the same server.
     */
    private static TwitterApiStandIn twitterApi;

    /** The browser that the app opened, once its request token has come. */
    private static Intent browserOpened(Dot dot) throws InterruptedException {
        Intent browser = null;
        // Idles the looper and looks for a started activity every 20 ms for up to five seconds;
        // null comes back if none started.
        for (long end = System.currentTimeMillis() + 5000; browser == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            browser = shadowOf(dot).getNextStartedActivity();
        }
        return browser;
    }

    /** The browser opens the app's URL: the relayed intent makes a second Dot, which hands it on and steps aside. */
    private static void browserReturnsTo(String url) {
        // setup() takes the proxy through its lifecycle, and the intent it starts builds the
        // second Dot, which is marked not task root before create.
        Activity proxy = Robolectric.buildActivity(IntentProxyActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        ActivityController<Dot> relayed = Robolectric.buildActivity(Dot.class, shadowOf(proxy).getNextStartedActivity());
        shadowOf(relayed.get()).setIsTaskRoot(false);
        relayed.create();
    }

    @Test
    public void twitterAuthorizesThroughTheUrlSchemeRelayAndTweets() throws Exception {
        Dot dot = booted().get();
        if (twitterApi == null) {
            twitterApi = new TwitterApiStandIn(AppConfig.getTwitterConsumerKey(), AppConfig.getTwitterConsumerSecret(), "dot_player");
            String base = twitterApi.baseUrl();
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        }
        page("hasTwitterAccessToken", "{\"callback\":51}");
        assertEquals("{\"hasToken\":false}", awaitCallback(51));

        // The player declines in the browser, which comes back to the callback URL without a verifier.
        page("storeTwitterAccessToken", "{\"callback\":50}");
        // The oauth_token from the URL the browser was opened with is sent back as denied, with no
        // verifier, and the store answers success false.
        Uri declined = Uri.parse(browserOpened(dot).getDataString());
        browserReturnsTo(TwitterBridge.twitterCallbackURL + "?denied=" + declined.getQueryParameter("oauth_token"));
        assertEquals("{\"success\":false}", awaitCallback(50));

        page("storeTwitterAccessToken", "{\"callback\":52}");
        Intent browser = browserOpened(dot);
        // The second store opens the authorize URL on the TwitterApiStandIn with a fresh request
        // token.
        assertTrue(browser.getDataString().startsWith(twitterApi.baseUrl() + "oauth/authorize?oauth_token="));
        // The player approves in the browser, which follows the redirect to the callback URL.
        HttpURLConnection approval = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the Location header, the URL the browser would go to
        // next, can be handed to the app.
        approval.setInstanceFollowRedirects(false);
        String callbackUrl = approval.getHeaderField("Location");
        assertTrue(callbackUrl.startsWith(TwitterBridge.twitterCallbackURL));
        browserReturnsTo(callbackUrl);
        assertEquals("{\"success\":true}", awaitCallback(52));
        page("hasTwitterAccessToken", "{\"callback\":53}");
        assertEquals("{\"hasToken\":true}", awaitCallback(53));
        page("getTwitterScreenName", "{\"callback\":54}");
        assertEquals("{\"success\":true, \"name\":\"dot_player\"}", awaitCallback(54));

        // Posted; the same status again is refused as a duplicate; cancelled.
        String tweet = "{\"service\":\"twitter\",\"text\":\"Cleared!\",\"url\":\"dotapp://event\",\"callback\":";
        page("postToSocialService", tweet + "55}");
        // Each post shows a confirmation dialog: positive posts and answers done true, negative
        // cancels with errorCode 1, and the same text again gets errorCode 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"done\":true}", awaitCallback(55));
        // The posted status is the text and the URL joined by one space.
        assertEquals(Arrays.asList("Cleared! dotapp://event"), twitterApi.tweets());
        page("postToSocialService", tweet + "56}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"done\":false, \"errorCode\":2}", awaitCallback(56));
        page("postToSocialService", tweet + "57}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"done\":false, \"errorCode\":1}", awaitCallback(57));
        // With an image, which goes with the status.
        File image = File.createTempFile("shot", ".png");
        // Arbitrary bytes in a temp file; the server must get exactly these bytes as the media of
        // the status "Boss down".
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
        Files.write(image.toPath(), png);
        page("postToSocialService",
                "{\"service\":\"twitter\",\"text\":\"Boss down\",\"imageURL\":\"" + image.toURI() + "\",\"callback\":59}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"done\":true}", awaitCallback(59));
        assertArrayEquals(png, twitterApi.media("Boss down"));

        page("clearTwitterAccessToken", "{}");
        page("getTwitterScreenName", "{\"callback\":58}");
        // Once the token is cleared, the screen name call answers success false with an empty
        // name.
        assertEquals("{\"success\":false, \"name\":\"\"}", awaitCallback(58));
    }

    @Test
    public void playGamesSignInAchievementsLeaderboardsAndLifecycle() throws Exception {
        // Both static account fields are reset, so an account from an earlier test can't make the
        // sign-in or the early unlock succeed.
        ReflectionHelpers.setStaticField(GPGSDKBridge.class, "account", null);
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "lastSignedInAccount", null);
        ActivityController<Dot> controller = booted();
        Dot dot = controller.get();
        ShadowActivity shadow = shadowOf(dot);
        page("unlockAchievementGPGService", "{\"id\":\"early\"}");

        page("signInGPGService", "{\"callback\":61}");
        // Cancelling the sign-in activity answers isConnected false; the second try returns
        // RESULT_OK with an email extra and connects.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{ \"isConnected\":false}", awaitCallback(61));
        page("signInGPGService", "{\"callback\":62}");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("email", "gpg@player.test"));
        assertEquals("{ \"isConnected\":true}", awaitCallback(62));

        page("unlockAchievementGPGService", "{\"id\":\"first\"}");
        page("incrementAchievementGPGService", "{\"id\":\"steps\",\"numSteps\":\"2\"}");
        page("incrementAchievementGPGService", "{\"id\":\"steps\",\"numSteps\":\"3\"}");
        page("submitScoreGPGService", "{\"id\":\"board\",\"score\":\"120\"}");
        page("openAchievementUIGPGService", "{}");
        Intent achievements = shadow.getNextStartedActivityForResult().intent;
        // Only "first" is listed, because "early" was unlocked before sign-in; the two increments
        // of 2 and 3 add up to 5 steps.
        assertArrayEquals(new String[] {"first"}, achievements.getStringArrayExtra("unlocked"));
        assertEquals(5, achievements.getBundleExtra("steps").getInt("steps"));
        page("openAllLeaderboardsUIGPGService", "{}");
        // The all-leaderboards intent carries each submitted score in a bundle, and the single
        // board's intent carries its score as a long extra.
        assertEquals(120L, shadow.getNextStartedActivityForResult().intent.getBundleExtra("scores").getLong("board"));
        page("openLeaderboardUIGPGService", "{\"id\":\"board\"}");
        assertEquals(120L, shadow.getNextStartedActivityForResult().intent.getLongExtra("score", 0));

        // Stopped, the account is let go; started again, a player who signed in is signed in silently.
        controller.stop();
        page("isConnectedGPGService", "{\"callback\":63}");
        assertEquals("{ \"isConnected\":false}", awaitCallback(63));
        // onStartGPG is called directly and reconnects the player who signed in without a new
        // sign-in activity.
        GPGSDKBridge.onStartGPG(dot);
        page("isConnectedGPGService", "{\"callback\":64}");
        assertEquals("{ \"isConnected\":true}", awaitCallback(64));
        page("signOutGPGService", "{}");
        // After signOutGPGService the same call no longer brings the connection back.
        GPGSDKBridge.onStartGPG(dot);
        page("isConnectedGPGService", "{\"callback\":65}");
        assertEquals("{ \"isConnected\":false}", awaitCallback(65));
    }
}
