package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.obtarel.west.FFRK.R;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import gameserver.GameServerStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** purchaseItem around the LCD purchase web view (Google Play billing inside it), VC bundles, balance. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Callback text for the failures that map to error code 10002; a player cancel gets 10003
     * instead.
     */
    private static final String FAILED = "{\"err\":{\"errorCode\":10002}, \"resultString\":\"\"}";
    private Dot dot;
    private GameServerStandIn server;
    private ViewGroup frame;

    @Before
    public void setUp() throws Exception {
        TestHost.freshLogin();
        // Reset before booting so a paid state from an earlier test does not carry over.
        BillingClient.setPaidForTesting(false);
        dot = TestHost.bootedDot();
        server = TestHost.localGameServer(dot);
        server.transactionRoutes("tx/create", "tx/close");
        frame = Dot.gameViewController.getFrameView();
        // Google Play is installed, so billing can be set up in the LCD page.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(dot.getPackageManager()).installPackage(store);
    }

    @After
    public void tearDown() {
        BillingClient.setPaidForTesting(false);
        server.stop();
    }

    /**
     * Logs in through the page and an LCD session, then waits until the game server's session
     * cookie is in the WebView cookie store, which the purchases need.
     */
    private void login() throws Exception {
        TestHost.page("ralnevanLogin", "{\"path\":\"mypage\"}");
        TestHost.lcdSession("at1");
        TestHost.waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie(AppConfig.makeGameServerURL("")))
                .contains(GameServerStandIn.SESSION_COOKIE));
    }

    /** The page's purchaseItem; returns its callback, checking the mask and the progress dialog are gone. */
    private String purchase(int id, String createPath, String method, String... page) throws Exception {
        // Child count before the command, used to see the mask added and then removed.
        int views = frame.getChildCount();
        TestHost.page("purchaseItem", "{\"callback\":\"" + id + "\",\"create_transaction_path\":\"" + createPath
                + "\",\"close_transaction_path\":\"tx/close\",\"billing_params\":\"gem%201\",\"method\":\"" + method + "\"}");
        // Without a closing payload the command is expected to fail before the LCD page opens, so
        // only the callback is awaited.
        if (page.length > 0) {
            assertEquals("mask over the page", views + 1, frame.getChildCount());
            assertTrue("progress shown", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // The LCD web view appears asynchronously, and the steps below need it.
            TestHost.waitFor(() -> LcdWebViewManager.getInstance().getWebView() != null);
            // The LCD purchase page: Google Play store, the purchase of the item, then it closes.
            TestHost.lcdPage("setStoreType", "{\"storeType\":\"GOOGLE\"}");
            TestHost.lcdPage("purchase", "{\"sku\":\"gem1\"}");
            TestHost.lcdPage("closeWebView", page[0]);
        }
        String result = TestHost.awaitCallback(id);
        assertEquals(views, frame.getChildCount());
        assertFalse(progressShowing());
        return result;
    }

    /**
     * True if any progress dialog shown so far is still showing.
     */
    private static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void purchaseItemPaysAndClosesTransaction() throws Exception {
        login();
        // Paid is switched on only after login, so the billing inside the LCD page completes.
        BillingClient.setPaidForTesting(true);
        String result = purchase(1, "tx/create", "POST", "{}");
        // Exactly one transaction exists; its record lists the amount, the decoded params, the
        // method and the closed state.
        String id = server.transactions.keySet().iterator().next();
        assertEquals("[42, gem 1, POST, closed]", Arrays.toString(server.transactions.get(id)));
        // The server's JSON is nested, escaped, inside resultString.
        assertEquals("{\"err\":null, \"resultString\":\"{\\\"success\\\":true,\\\"transactionId\\\":\\\"" + id + "\\\"}\"}", result);
    }

    @Test
    public void purchaseItemFailures() throws Exception {
        // No session: the server refuses (success false); a page that is no JSON; no network.
        assertEquals(FAILED, purchase(2, "tx/create", "GET"));
        // The start page path answers with a page that is not JSON.
        assertEquals(FAILED, purchase(3, dot.getString(R.string.startPagePath), "GET"));
        ConnectivityManager cm = (ConnectivityManager) dot.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With the network removed the command fails as well; the saved network info is restored
        // afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(FAILED, purchase(4, "tx/create", "GET"));
        shadowOf(cm).setActiveNetworkInfo(online);
        // None of the three failures created a transaction.
        assertTrue(server.transactions.isEmpty());

        // Unpaid: the player cancels in the LCD page, the transaction stays open; then a platform error.
        login();
        // A cancel maps to 10003 and another platform error to 10002; both leave their
        // transactions open, recorded with method GET.
        assertEquals("{\"err\":{\"errorCode\":10003}, \"resultString\":\"\"}",
                purchase(5, "tx/create", "GET", "{\"error\":{\"type\":\"cancel\",\"code\":-1005,\"message\":\"User canceled.\"}}"));
        assertEquals(FAILED, purchase(6, "tx/create", "GET", "{\"error\":{\"type\":\"server\",\"code\":500,\"message\":\"m\"}}"));
        assertEquals(2, server.transactions.size());
        for (String[] t : server.transactions.values()) {
            assertEquals("[42, gem 1, GET, open]", Arrays.toString(t));
        }
    }

    @Test
    public void vcBundlesThroughLcdWebView() throws Exception {
        TestHost.page("buyVCBundle", "{\"callback\":\"1\",\"sku\":\"gem1\"}");
        // buyVCBundle loads the LCD page with a purchase action; the wallet from closeWebView
        // comes back with the balance as a string.
        assertTrue(shadowOf(LcdWebViewManager.getInstance().getWebView()).getLastLoadedUrl().contains("action=purchase"));
        TestHost.lcdPage("closeWebView", "{\"wallet\":{\"balance\":120,\"currency\":\"gem\"}}");
        assertEquals("{ \"success\":true,\"wallet\":{\"balance\":\"120\",\"currency\":\"gem\"}}", TestHost.awaitCallback(1));
        TestHost.page("recoverPurchased", "{\"callback\":\"2\"}");
        // recoverPurchased loads its own action and answers the closing balance, again as a
        // string.
        assertTrue(shadowOf(LcdWebViewManager.getInstance().getWebView()).getLastLoadedUrl().contains("action=recoverPurchased"));
        TestHost.lcdPage("closeWebView", "{\"balance\":5}");
        assertEquals("{ \"success\":true,\"balance\":\"5\"}", TestHost.awaitCallback(2));

        // No sku; no network.
        TestHost.page("buyVCBundle", "{\"callback\":\"4\"}");
        assertEquals("{ \"success\":false,\"reason\":\"Couldn't get sku from request.\"}", TestHost.awaitCallback(4));
        // With no network the command fails; only part of the reason text is matched.
        shadowOf((ConnectivityManager) dot.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestHost.page("buyVCBundle", "{\"callback\":\"5\",\"sku\":\"gem1\"}");
        assertTrue(TestHost.awaitCallback(5).contains("network unstable"));
    }

    @Test
    public void balanceAndBundleListAreNotOnLcd() throws Exception {
        // Both queries answer failure with a reason, as this platform has no balance or bundle
        // list.
        TestHost.page("getBalance", "{\"callback\":\"1\"}");
        assertEquals("{ \"success\":false,\"reason\":\"balance is not available on this platform\"}", TestHost.awaitCallback(1));
        TestHost.page("getVCBundles", "{\"callback\":\"2\"}");
        assertEquals("{ \"success\":false,\"reason\":\"VC bundle list is not available on this platform\"}", TestHost.awaitCallback(2));

        // Button and label at the page's rect: the lower right quarter of the design.
        ScreenUtils.AspectRatio design = ScreenUtils.getAspectRatio();
        // The rect is given in design units; the views must land scaled into the autofit frame,
        // with the top at its vertical middle and the width half of its width.
        String rect = "\"left\":\"" + design.designWidth / 2 + "\",\"top\":\"" + design.designHeight / 2 + "\",\"width\":\""
                + design.designWidth / 2 + "\",\"height\":\"" + design.designHeight / 2 + "\"";
        TestHost.page("showBalanceButton", "{" + rect + "}");
        TestHost.page("showBalanceLabel", "{" + rect + ",\"alpha\":\"255\",\"red\":\"255\",\"green\":\"0\",\"blue\":\"0\",\"align\":\"right\"}");
        // The button and then the label are the last two children added to the frame.
        View button = frame.getChildAt(frame.getChildCount() - 2);
        TextView label = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        WGFViewRect screen = DotBootController.getAutofitFrame().viewRect;
        for (View v : new View[] {button, label}) {
            WGFAbsoluteLayout.LayoutParams at = (WGFAbsoluteLayout.LayoutParams) v.getLayoutParams();
            // A tolerance of 1 allows for rounding in the scaling.
            assertEquals(screen.top + screen.height / 2, at.top, 1);
            assertEquals(screen.width / 2, at.width, 1);
        }
        // ARGB 255, 255, 0, 0 gives the opaque red text colour.
        assertEquals(0xFFFF0000, label.getCurrentTextColor());

        // The button opens the bank dialog, which tells the balance is not available.
        assertTrue(button instanceof ImageButton && button.performClick());
        AlertDialog bank = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("balance is not available on this platform", shadowOf(bank).getMessage().toString());
        bank.dismiss();
        // openBankDialog shows the dialog again after it was dismissed.
        TestHost.page("openBankDialog", "{}");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TestHost.page("hideBalanceButton", "{}");
        TestHost.page("hideBalanceLabel", "{}");
        // Hiding sets the views to GONE; they stay in the frame.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, label.getVisibility());
    }
}
