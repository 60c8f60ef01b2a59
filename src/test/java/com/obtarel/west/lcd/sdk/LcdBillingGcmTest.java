/*
 * Robolectric tests of the LCD SDK's Google Play billing as the PURCHASE web view's page drives
 * it, and of a GCM push going from broadcast receiver through intent service to a notification and
 * the game's remote-message handler. Every test starts from TestHost.freshProcess and a new
 * LCDSDK.init whose handler records only remote messages. Page calls are made through
 * TestHost.lcdPage, and each answer is checked as the text "status JSON".
 * BillingClient.setPaidForTesting decides whether a purchase goes through.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.obtarel.west.lcd.sdk.internal.notification.GcmBroadcastReceiver;
import com.obtarel.west.lcd.sdk.internal.notification.GcmIntentService;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import jp.obtarel.dot.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google Play billing inside the LCD web view, and the GCM message (receiver, service, notification). */
@RunWith(RobolectricTestRunner.class)
public class LcdBillingGcmTest {

    /**
     * Synchronized because onRemoteMessage is reached asynchronously and the GCM test polls this
     * list from the test thread; each entry reads "type|data".
     */
    private final List<String> remoteMessages = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh process on a device: the SDK keeps its singletons in statics, which outlive a test here.
        TestHost.freshProcess();
        // Every test starts unpaid, so purchases are cancelled unless a test switches paid on
        // after opening the web view.
        BillingClient.setPaidForTesting(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LCDSDK.init(activity, new LCDSDK.EventHandler() {
            @Override public void onSessionUpdate(String sessionCode, User user) { }
            @Override public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess state) { }
            @Override public void onSessionError(LCDError errorInfo) { }
            @Override public void onRemoteMessage(String messageType, String data) {
                remoteMessages.add(messageType + "|" + data);
            }
        });
    }

    /** Opens the PURCHASE web view, as buyVCBundle does, and says the store is Google Play, as its page does first. */
    private void openPurchaseWebView(boolean playStoreInstalled) throws Exception {
        // Installing a package named com.android.vending makes the Play Store appear present;
        // without it, billing setup fails with Play's code 3, as billingErrors shows.
        if (playStoreInstalled) {
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            shadowOf(activity.getPackageManager()).installPackage(store);
        }
        // The PURCHASE action carries the sku gem1, and the callback is null because the tests
        // read every answer from the page calls instead.
        LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.PURCHASE,
                new JSONObject().put("sku", "gem1"), null);
        // The store type has to be GOOGLE before any billing call; with another type the calls are
        // refused, as billingErrors shows.
        page("setStoreType", "{\"storeType\":\"GOOGLE\"}");
    }

    /** The page's call lcd://METHOD/ID?data=JSON; returns its answer "status JSON" as respondToWeb(ID, status, JSON) carries it. */
    private String page(String method, String data) throws Exception {
        // A null answer means the page call got no reply; the method name becomes the assertion
        // message.
        String answer = TestHost.lcdPage(method, data);
        assertNotNull(method, answer);
        return answer;
    }

    @Test
    public void unpaidBillingInWebView() throws Exception {
        openPurchaseWebView(true);
        // Nothing has been bought yet, so no receipt is pending and the answer is an empty object.
        assertEquals("200 {}", page("getPendingReceipt", "{\"skus\":[\"gem1\"]}"));
        // Unpaid, the purchase ends as a user cancel, code -1005, and the consume that follows
        // fails because gem1 was never bought.
        assertEquals("-1005 {\"error\":\"User canceled.\"}", page("purchase", "{\"sku\":\"gem1\"}"));
        assertEquals("500 {\"error\":\"gem1 was not purchased.\"}", page("consume", "{\"skus\":[\"gem1\"]}"));
    }

    @Test
    public void paidPurchaseStaysPendingUntilConsumed() throws Exception {
        openPurchaseWebView(true);
        BillingClient.setPaidForTesting(true);
        // substring(4) drops the three-digit status and its space: "200 {...}" becomes "{...}".
        // The receipt inside is a JSON string whose "data" field is another JSON string carrying
        // productId.
        JSONObject receipt = new JSONObject(new JSONObject(page("purchase", "{\"sku\":\"gem1\"}").substring(4)).getString("receipt"));
        assertEquals("gem1", new JSONObject(receipt.getString("data")).getString("productId"));
        String pending = page("getPendingReceipt", "{\"skus\":[\"gem1\",\"gem2\"]}");
        // Pending receipts come back keyed by sku, and gem1's entry equals the receipt the
        // purchase returned.
        assertEquals(receipt.toString(), new JSONObject(pending.substring(4)).getString("gem1"));
        // Buying an item still owned gives Play's "already owned" with no purchase data.
        assertEquals("500 {\"error\":\"No purchase data.\"}", page("purchase", "{\"sku\":\"gem1\"}"));
        // Consuming gem1 succeeds, after which no receipt is pending for it.
        assertEquals("200 {}", page("consume", "{\"skus\":[\"gem1\"]}"));
        assertEquals("200 {}", page("getPendingReceipt", "{\"skus\":[\"gem1\"]}"));
    }

    @Test
    public void billingErrors() throws Exception {
        // No Play Store on the device: billing setup fails and the page gets Play's code.
        openPurchaseWebView(false);
        // Code 3 is Play's BILLING_UNAVAILABLE response; the page receives Play's code and message
        // unchanged.
        assertEquals("3 {\"error\":\"Billing service unavailable on device.\"}", page("purchase", "{\"sku\":\"gem1\"}"));
        // Another store: Google Play billing is refused.
        page("setStoreType", "{\"storeType\":\"AMAZON\"}");
        // The refusal names both the page method and the store type that was set.
        assertEquals("500 {\"error\":\"'consume' for StoreType AMAZON is unsupported\"}", page("consume", "{\"skus\":[\"gem1\"]}"));
    }

    @Test
    public void gcmMessageIsNotifiedAndHandedToGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The "message" extra becomes the notification text and the message type handed to the
        // game, and the "extras" JSON becomes the message data.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Stamina is full").putExtra("extras", "{\"id\":7}");
        new GcmBroadcastReceiver().onReceive(app, gcm);
        // Robolectric records the service start instead of running it, so the test takes the
        // started intent and runs GcmIntentService by hand.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, work).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls at most 100 times 20 ms, about 2 s, because the message reaches the handler
        // asynchronously.
        for (int i = 0; i < 100 && remoteMessages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("[Stamina is full|{\"id\":7}]", remoteMessages.toString());
        // The first notification posted must show the push message as its text and must have some
        // title.
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Stamina is full", shadowOf(posted).getContentText());
        assertNotNull(shadowOf(posted).getContentTitle());
    }
}
