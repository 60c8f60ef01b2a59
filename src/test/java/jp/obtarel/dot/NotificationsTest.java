/*
 * Drives the app's notification paths under Robolectric: local notifications scheduled by page
 * commands and fired through the shadow alarm manager, Firebase data messages turned into a
 * notification whose image is fetched from a local HTTP server, and launch extras that surface
 * through the page's remote notification log. Each test reads its results from the shadow
 * notification manager or from page callbacks. The title helpers poll notification id 0 because
 * remote messages replace one another there and are handled off the test thread.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtarel.west.FFRK.R;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local and remote notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's notification manager, read by the first two tests and by the
     * polling helpers below.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Builds the JSON argument for callLocalNotification, with time in epoch seconds; the id is
     * repeated in the text so the posted title can be matched, e.g. id 3 gives the title "Ticker
     * 3".
     */
    private static String local(long time, int id, boolean removeOne, boolean removeAll) {
        return "{\"text\":\"Ticker " + id + "\",\"title\":\"T\",\"message\":\"M\",\"badgeNumber\":2,\"id\":" + id
                + ",\"time\":" + time + ",\"isRemoveNotify\":" + removeOne + ",\"isRemoveAllNotify\":" + removeAll + "}";
    }

    @Test
    public void localNotificationAlarmPostsItAndTheTapRemovesOneOrAll() throws Exception {
        // Allows exact alarms before anything is scheduled, so the scheduled ones can be counted
        // and checked by trigger time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<Dot> controller = TestHost.createdDot();
        controller.get().showSplash();
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Seconds, to match the time field; alarm triggers are compared in milliseconds below.
        long now = System.currentTimeMillis() / 1000;
        TestHost.page("callLocalNotification", local(now + 3600, 3, true, false));
        TestHost.page("callLocalNotification", local(now + 7200, 7, false, true));
        TestHost.page("callLocalNotification", local(now - 10, 8, true, false));
        TestHost.page("callLocalNotification", local(now + 60, 9, true, false));
        TestHost.page("cancelLocalNotification", "{\"id\":9}");
        // Of the four requests, id 8 is ten seconds in the past and id 9 was cancelled, so only
        // ids 3 and 7 remain; the earlier one, 3, triggers at (now + 3600) * 1000 ms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals((now + 3600) * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Fires the remaining alarms in trigger order until none is left.
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
        // Lets any work posted to the main looper by the alarm handling run before the
        // notifications are read.
        ShadowLooper.idleMainLooper();
        Notification three = notifications.getNotification(3);
        // The channel id carries the notification's id, 3 here.
        assertEquals("local_notification_channel_3", three.getChannelId());
        assertEquals(R.drawable.deshi, three.getSmallIcon().getResId());
        assertEquals("Ticker 3", three.extras.getString(Notification.EXTRA_TITLE));
        // The two alarms produced exactly two notifications, 3 and 7.
        assertEquals(2, notifications.size());

        // Tap on 3 while Dot runs: only 3 goes; a launch from the tap on 7: all go.
        controller.newIntent(shadowOf(three.contentIntent).getSavedIntent());
        assertNull(notifications.getNotification(3));
        assertNotNull(notifications.getNotification(7));
        // A fresh Dot created from notification 7's saved intent; 7 carried isRemoveAllNotify, so
        // this launch clears every notification and the count drops to zero.
        Robolectric.buildActivity(Dot.class, shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent()).create();
        assertEquals(0, notifications.size());
    }

    @Test
    public void fcmDataMessageBecomesOneNotificationWithItsImage() throws Exception {
        // The app's own drawable is served as the image, so the picture decoded from the response
        // is a real PNG.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/deshi.png"));
        // Holds every image request open until released, so the second message arrives while the
        // first fetch is still blocked.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 picks a free loopback port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.png", ex -> {
            fetches.incrementAndGet();
            try {
                // Waits at most five seconds; on interrupt the flag is restored and the image is
                // still sent.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            // The token callbacks carry no assertions; they only have to complete without throwing
            // before any message is handled.
            DotFirebaseMessagingService service = Robolectric.buildService(DotFirebaseMessagingService.class).create().get();
            service.onNewToken("new-token");
            Robolectric.buildService(DotFirebaseInstanceIDService.class).create().get().onTokenRefresh();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.png";
            service.onMessageReceived(message("Event", url));
            // A second message while the first is still busy is shown after it, in its place.
            service.onMessageReceived(message("Second", url));
            // Releases both blocked fetches at once.
            release.countDown();
            // The second message replaces the first in slot 0, so waiting for its title shows it
            // was posted after the first.
            Notification n = awaitNotification("Second");
            assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("default_channel", n.getChannelId());
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            // Both messages fetched the image, even though only the second notification is left.
            assertEquals(2, fetches.get());

            // With no mediaUrl there is no picture; this one also takes slot 0, so the count stays
            // at one.
            service.onMessageReceived(message("No image", null));
            assertNull(awaitNotification("No image").extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals(1, notifications.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void launchExtrasReachTheRemoteNotificationLogAndTheFlagIsKept() throws Exception {
        // Starts from fresh process state so the extras on this launch are reported with status
        // notrunning.
        TestHost.freshProcess();
        ActivityController<Dot> c = Robolectric.buildActivity(Dot.class,
                new Intent(app, Dot.class).putExtra("extras", "{\"event\":1}")).create().visible();
        c.get().showSplash();
        ShadowLooper.idleMainLooper();
        TestHost.page("getRemoteNotificationLog", "{\"callback\":1}");
        // The log is consumed by the read: the first read returns the launch extras, the second
        // returns null.
        assertEquals("{\"status\":\"notrunning\", \"extras\":{\"event\":1}}", TestHost.awaitCallback(1));
        TestHost.page("getRemoteNotificationLog", "{\"callback\":2}");
        assertEquals("null", TestHost.awaitCallback(2));
        // The game goes to the background; a tap on its notification brings it back.
        c.pause();
        // Extras on a new intent delivered after a pause are reported with status background.
        c.newIntent(new Intent(app, Dot.class).putExtra("extras", "{\"event\":2}")).resume();
        TestHost.page("getRemoteNotificationLog", "{\"callback\":3}");
        assertEquals("{\"status\":\"background\", \"extras\":{\"event\":2}}", TestHost.awaitCallback(3));

        // The enabled flag set here is read back unchanged through the getter.
        TestHost.page("setRemoteNotificationsEnabled", "{\"enabled\":false,\"callback\":4}");
        assertEquals("{\"success\":true}", TestHost.awaitCallback(4));
        TestHost.page("getRemoteNotificationsEnabled", "{\"callback\":5}");
        assertEquals("{\"success\":true, \"enabled\":false}", TestHost.awaitCallback(5));
    }

    /**
     * Builds a data-only message from a bundle; mediaUrl is left out entirely when null, which
     * makes the no-image case.
     */
    private static RemoteMessage message(String title, String mediaUrl) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", "Body");
        if (mediaUrl != null) {
            data.putString("mediaUrl", mediaUrl);
        }
        return new RemoteMessage(data);
    }

    /**
     * Title of notification 0, or null while nothing is posted there.
     */
    private String title() {
        Notification n = notifications.getNotification(0);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Polls every 20 ms for up to five seconds until notification 0 has the wanted title; on
     * timeout the assert reports the last title seen.
     */
    private Notification awaitNotification(String title) throws InterruptedException {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!title.equals(title()) && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertEquals(title, title());
        return notifications.getNotification(0);
    }
}
