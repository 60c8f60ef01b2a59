/*
 * Checks the boot-mode chooser activity, Dot's handling of its result, and the in-app browser
 * activity under Robolectric. The chooser test seeds stored credentials, then follows the chooser
 * dialog into a credentials dialog: its cancel returns to the chooser, and its OK ends the
 * activity with the picked mode, keeping the stored date unless the credentials change. The Dot
 * test feeds results under request code 8007, and the browser test drives the buttons, the
 * keyboard-height layout and page errors through ShadowWebView.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.obtarel.west.FFRK.R;
import com.ralnevan.android.sphybrid.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The boot-mode selector and its result in Dot, and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class BootModeSelectorAndBrowserTest {

    @Test
    public void pickedBootModeComesBackThroughTheCredentialsDialog() throws Exception {
        Dot dot = TestHost.createdDot().get();
        // Credentials are seeded here, before the selector starts, so that its dialog can show
        // them.
        SharedPreferences saved = dot.getSharedPreferences("dff-dev.credentials", Context.MODE_PRIVATE);
        saved.edit().putString("dff-dev.server_authentication.username", "dev")
                .putString("dff-dev.server_authentication.password", "pw")
                .putString("dff-dev.server_authentication.updated_at", "2000/01/01").commit();
        BootModeSelector selector = Robolectric.buildActivity(BootModeSelector.class).setup().get();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the local mode, and the same index comes back later as bootMode 1.
        assertEquals("local", chooser.getListView().getAdapter().getItem(1));

        shadowOf(chooser).clickOnItem(1);
        AlertDialog credentials = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(chooser, credentials);
        // The title is built from the stored updated_at date.
        assertEquals("Last Updated:2000/01/01", shadowOf(credentials).getTitle().toString());
        assertEquals("dev", ((EditText) credentials.findViewById(R.id.username)).getText().toString());
        // Cancelling the credentials dialog leaves the chooser showing once the main looper has
        // run.
        credentials.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chooser.isShowing());

        shadowOf(chooser).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals(1, shadowOf(selector).getResultIntent().getIntExtra("bootMode", -1));
        // Unchanged credentials keep their stored date.
        assertEquals("2000/01/01", saved.getString("dff-dev.server_authentication.updated_at", null));

        // Changed credentials are saved with today's date.
        Robolectric.buildActivity(BootModeSelector.class).setup();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        credentials = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.password)).setText("new");
        credentials.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("new", saved.getString("dff-dev.server_authentication.password", null));
        // Only inequality is checked, since the new date depends on the day the test runs.
        assertFalse("2000/01/01".equals(saved.getString("dff-dev.server_authentication.updated_at", null)));
    }

    @Test
    public void dotBootsThePickedModeAndAsksAgainForABadOne() throws Exception {
        Dot dot = TestHost.createdDot().get();
        // Mode 2 is not booted: Dot starts the selector again for a result.
        dot.onActivityResult(8007, Activity.RESULT_OK, new Intent().putExtra("bootMode", 2));
        assertEquals(BootModeSelector.class.getName(),
                shadowOf(dot).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A cancelled pick also asks again.
        dot.onActivityResult(8007, Activity.RESULT_CANCELED, null);
        assertNotNull(shadowOf(dot).getNextStartedActivityForResult());

        dot.onActivityResult(8007, Activity.RESULT_OK, new Intent().putExtra("bootMode", 1));
        // Runs the posted work so that boot mode 1 is set as "local" and the game view controller
        // exists.
        ShadowLooper.idleMainLooper();
        assertEquals("local", AppConfig.getBootMode());
        assertNotNull(Dot.gameViewController);
    }

    @Test
    public void browserLoadsTheUrlAndItsButtonsWork() throws Exception {
        String url = "http://127.0.0.1:9/help";
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class,
                new Intent().putExtra("requiredURL", url)).setup().get();
        WebView web = browser.findViewById(R.id.webView1);
        ShadowWebView shadowWeb = shadowOf(web);
        View back = browser.findViewById(R.id.backButton);
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        // No page has finished yet, so back starts disabled and clicking it makes no goBack call.
        assertFalse(back.isEnabled());
        back.performClick();
        assertEquals(0, shadowWeb.getGoBackInvocations());

        shadowWeb.setCanGoBack(true);
        // A finished page refreshes the back button from canGoBack.
        shadowWeb.getWebViewClient().onPageFinished(web, url);
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        browser.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());

        // The keyboard takes height from the layout: the button bar hides, and shows again after it.
        DetectableKeyboardEventLayout layout = browser.findViewById(R.id.detectable_layout);
        View bar = browser.findViewById(R.id.layoutBottom);
        int w = layout.getWidth();
        int h = layout.getHeight();
        // Measuring at half height, as a keyboard would, hides the bar.
        measure(layout, w, h / 2);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // The layout is first placed at the half height, so that the following full-height measure
        // is a growth from it.
        layout.layout(0, 0, w, h / 2);
        measure(layout, w, h);
        assertEquals(View.VISIBLE, bar.getVisibility());

        shadowWeb.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        // A host lookup error opens a dialog titled "Network error".
        assertEquals("Network error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        browser.findViewById(R.id.closeButton).performClick();
        assertTrue(browser.isFinishing());
        // Closing the browser finishes it with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    /**
     * forceLayout makes the next measure run even when the specs match the last ones; both specs
     * are EXACTLY, so the view receives exactly w by h.
     */
    private static void measure(View v, int w, int h) {
        v.forceLayout();
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
