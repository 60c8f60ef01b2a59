// Stand-in for the Adjust SDK's Adjust: the tracking SDK's entry point. It keeps the session state
// and queues the packages (session, event, click) it would send; there is no tracking server here,
// so the queue is only logged. Calls before a valid onCreate, and invalid events, are dropped.
package com.adjust.sdk;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<String> packageQueue = new ArrayList<>();

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null || !adjustConfig.isValid()) {
            Log.e(TAG, "AdjustConfig not initialized correctly");
            return;
        }
        if (config != null) {
            Log.e(TAG, "Adjust already initialized");
            return;
        }
        config = adjustConfig;
    }

    public static synchronized void onResume() {
        if (config == null || resumed) {
            return;
        }
        resumed = true;
        queue("session " + config.environment);
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void appWillOpenUrl(Uri url) {
        if (config == null || url == null) {
            return;
        }
        queue("click deeplink=" + url);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized; event dropped");
            return;
        }
        if (event == null || event.eventToken == null || event.eventToken.length() != 6) {
            Log.e(TAG, "Invalid event token; event dropped");
            return;
        }
        queue("event " + event.eventToken
                + (event.revenue != null ? " revenue=" + event.revenue + " " + event.currency : ""));
    }

    private static void queue(String pkg) {
        packageQueue.add(pkg);
        Log.d(TAG, "Queued package (" + packageQueue.size() + "): " + pkg);
    }
}
