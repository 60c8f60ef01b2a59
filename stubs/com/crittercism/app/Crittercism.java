// Stand-in for Crittercism's Crittercism: the crash reporter. After initialize it keeps the user
// name, metadata and the last breadcrumbs that a crash report would carry; there is no report
// server here. Calls before initialize are ignored.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Iterator;

public class Crittercism {

    private static final String TAG = "Crittercism";
    private static final int MAX_BREADCRUMBS = 100;

    private static String appId;
    private static String username;
    private static final JSONObject metadata = new JSONObject();
    private static final ArrayDeque<String> breadcrumbs = new ArrayDeque<>();

    public static synchronized void initialize(Context context, String id) {
        if (context == null || id == null || id.isEmpty()) {
            Log.e(TAG, "Crittercism cannot be initialized without a context and app id");
            return;
        }
        appId = id;
    }

    public static synchronized void setUsername(String name) {
        if (appId != null) {
            username = name;
        }
    }

    public static synchronized void setMetadata(JSONObject data) {
        if (appId == null || data == null) {
            return;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                metadata.put(key, data.get(key));
            } catch (org.json.JSONException e) {
                Log.w(TAG, "Metadata " + key + " not stored", e);
            }
        }
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        if (appId == null || breadcrumb == null) {
            return;
        }
        if (breadcrumbs.size() == MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst();
        }
        breadcrumbs.addLast(breadcrumb);
    }
}
