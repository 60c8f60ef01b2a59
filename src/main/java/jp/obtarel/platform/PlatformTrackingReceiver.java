package jp.obtarel.platform;

import android.app.Activity;
import android.net.Uri;

import jp.obtarel.adjust.Adjust;

/**
 * Hands the app's lifecycle and deep links to the tracking SDK wrapper (Adjust).
 */
public class PlatformTrackingReceiver
{
    private static final String TAG = "PlatformTrackingReceiver";

    /**
     * Starts tracking. Adjust configures itself only once and then forwards a stored deep link.
     */
    public static void setup(Activity activity) {
        Adjust.onCreate(activity);
    }

    /**
     * A null link is ignored. Before setup the link waits in Adjust until setup sends it.
     */
    public static void sendDeepLinkData(Uri data) {
        Adjust.setDeepLinkData(data);
        Adjust.appWillOpenUrl();
    }

    public static void onPause(Activity activity) {
        Adjust.onPause(activity);
    }

    public static void onResume(Activity activity) {
        Adjust.onResume(activity);
    }

    /**
     * The tracking SDK has no back key event, so this only logs.
     */
    public static void onBackPress(Activity activity) {
        com.ralnevan.android.sphybrid.utils.Log.d(TAG, "onBackPress");
    }
}
