/*
 * Drives one booted Dot activity through its Robolectric lifecycle in a single test, checking what
 * each step sends to the game WebView and what it saves. Pause and resume are checked through the
 * javascript URL last loaded into the shadow WebView. The back key is checked by which page is
 * current, and the exit dialog by its buttons. The test then destroys the activity and creates a
 * new one through TestHost, so the hardware-acceleration value written before destroy is what the
 * second create must follow. Dot.gameViewController and CProxyManager are static, so both
 * instances share them.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.webkit.CookieManager;

import jp.obtarel.cproxy.CProxyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The booted app through pause, resume, back key, exit confirmation, hardware setting and destroy. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void lifecycleOfTheBootedApp() throws Exception {
        ActivityController<Dot> controller = TestHost.createdDot();
        Dot dot = controller.get();
        // showSplash is followed by idling the main looper, so work it queued has run before the
        // WebView is read.
        dot.showSplash();
        ShadowLooper.idleMainLooper();
        ShadowWebView web = shadowOf(Dot.gameViewController.getWebView());
        // A cookie set before pause gives the pause step something to save: afterwards it must be
        // in the "cookies" shared preferences (value 42 under its name) and in a non-empty
        // cookies.json file.
        CookieManager.getInstance().setCookie("https://game.example.invalid", "persistent_deck=42");

        controller.pause();
        // Checked by substring because the notification reaches the page as a loaded javascript
        // URL; resume is checked the same way with the foreground call.
        assertTrue(web.getLastLoadedUrl().contains("kickmotor.nativefn.androidApplicationBackground()"));
        assertEquals("42", RuntimeEnvironment.getApplication()
                .getSharedPreferences("cookies", Context.MODE_PRIVATE).getString("persistent_deck", null));
        assertTrue(dot.getFileStreamPath("cookies.json").length() > 0);
        assertTrue(dot.isPaused());

        controller.resume();
        assertTrue(web.getLastLoadedUrl().contains("kickmotor.nativefn.androidApplicationForeground()"));
        assertFalse(dot.isPaused());

        // Back on a game-server page goes to the page's handler; elsewhere the WebView steps back.
        Dot.gameViewController.getWebView().loadUrl("https://game.example.invalid/mypage");
        dot.onBackPressed();
        assertTrue(web.getLastLoadedUrl().contains("$.nativefn.onBackKey()"));
        Dot.gameViewController.getWebView().loadUrl("https://help.example.invalid/faq");
        web.setCanGoBack(true);
        dot.onBackPressed();
        // The press on the game-server page went to onBackKey and did not step back, so the
        // help-page press is the only goBack and the count is exactly one.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(dot.isFinishing());

        // Exit confirmation: "No" keeps the app, "Yes" finishes it when asked to kill.
        dot.exitApplication(true, true);
        // The dialog can't be dismissed without a button; the first call is answered No and the
        // second Yes, and only after Yes does isFinishing turn true.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to exit the game?", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal queued by the click run before isShowing is read.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(dot.isFinishing());
        dot.exitApplication(true, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dot.isFinishing());

        // The hardware-acceleration setting is stored and read back by the next create, which follows it.
        assertTrue(dot.getHardwareAccelerationSetting());
        assertTrue(accelerated(dot));
        // Written as false after this window was found accelerated, so only the next create is
        // expected to drop the flag.
        dot.setHardwareAccelerationSetting(false);

        controller.stop().destroy();
        // Destroy must leave the static controller null and the proxy stopped, so the next create
        // does not reuse this instance's WebView.
        assertNull(Dot.gameViewController);
        assertFalse(CProxyManager.isRunning());

        Dot next = TestHost.createdDot().get();
        assertFalse(next.getHardwareAccelerationSetting());
        assertFalse(accelerated(next));
    }

    /**
     * Reads the window flag, not the stored setting, so the check shows that create actually
     * applied the setting to the window.
     */
    private static boolean accelerated(Dot dot) {
        return (dot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }
}
