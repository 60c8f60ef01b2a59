// Stand-in for the native asset proxy's CProxyManager: keeps the proxy's settings and its running
// state. start() runs it once initialized, lingerStop() stops it after a short linger (a start in
// between keeps it running), shutdown() stops it at once and forgets the settings.
package jp.obtarel.cproxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CProxyManager {

    private static final String TAG = "CProxyManager";
    private static final long LINGER_MILLIS = 30 * 1000;

    private static Context sContext = null;
    private static String sContentDirectory = null;
    private static String sStaticContentRoot = null;
    private static boolean sIsProduction = false;
    private static String sGameServerRoot = null;
    private static String sApiRoot = null;
    private static String sBasicAuth = null;
    private static String sApiEndpoint = null;
    private static String sCdnEndpoint = null;

    private static boolean sRunning = false;
    private static Handler sHandler = null;
    private static final Runnable sStop = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public static synchronized void initialize(Context context, String contentDirectory, String staticContentRoot,
            boolean isProduction, String gameServerRoot, String apiRoot, String basicAuth,
            String apiEndpoint, String cdnEndpoint) {
        sContext = context.getApplicationContext();
        sContentDirectory = contentDirectory;
        sStaticContentRoot = staticContentRoot;
        sIsProduction = isProduction;
        sGameServerRoot = gameServerRoot;
        sApiRoot = apiRoot;
        sBasicAuth = basicAuth;
        sApiEndpoint = apiEndpoint;
        sCdnEndpoint = cdnEndpoint;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized void start() {
        if (sContext == null) {
            Log.w(TAG, "start before initialize: not started");
            return;
        }
        sHandler.removeCallbacks(sStop);
        if (!sRunning) {
            sRunning = true;
            Log.d(TAG, "started for " + sGameServerRoot + " (content " + sContentDirectory + ")");
        }
    }

    public static synchronized void lingerStop() {
        if (sRunning) {
            sHandler.removeCallbacks(sStop);
            sHandler.postDelayed(sStop, LINGER_MILLIS);
        }
    }

    public static synchronized void shutdown() {
        if (sHandler != null) {
            sHandler.removeCallbacks(sStop);
        }
        stop();
        sContext = null;
        sContentDirectory = null;
        sStaticContentRoot = null;
        sGameServerRoot = null;
        sApiRoot = null;
        sBasicAuth = null;
        sApiEndpoint = null;
        sCdnEndpoint = null;
    }

    public static synchronized boolean isRunning() {
        return sRunning;
    }

    private static synchronized void stop() {
        if (sRunning) {
            sRunning = false;
            Log.d(TAG, "stopped");
        }
    }
}
