/*
 * Wraps the Crittercism crash reporter behind static helpers. enable initialises the SDK, sets the
 * isEnable flag and attaches a "udid" metadata entry. Every breadcrumb call does nothing until
 * enable has succeeded. The nested Log class mirrors android.util.Log-style calls: it writes to
 * the app logger when debug logging is on and always records a breadcrumb.
 */
package jp.obtarel.dot;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DotCrittercism {

    public static boolean useCrittercism = true;

    /**
     * Set only by enable; setNickName, setUDID and leaveBreadcrumb return early while it is false.
     */
    public static boolean isEnable = false;
    public static String customVersionName = "6.2.0";

    public static void enable(Context ctx, String appId) {
        // A null or empty app ID leaves reporting disabled, so later calls are silent no-ops.
        if (appId == null || appId.isEmpty()) {
            return;
        }
        CrittercismConfig config = new CrittercismConfig();
        config.setCustomVersionName(customVersionName);
        config.setLogcatReportingEnabled(true);
        Crittercism.initialize(ctx, appId);
        // The flag must be set before setUDID, because setUDID itself returns early while the flag
        // is false.
        isEnable = true;
        setUDID(ctx);
    }

    public static void setNickName(String nickname) {
        if (!isEnable) {
            return;
        }
        Crittercism.setUsername(nickname);
    }

    private static void setUDID(Context ctx) {
        if (!isEnable) {
            return;
        }
        // Sends one metadata key, "udid", holding the OpenUDID2 value; a JSON error skips setting
        // metadata entirely.
        JSONObject metaData = new JSONObject();
        try {
            String openUDID = OpenUDID2.getOpenUDID(ctx);
            metaData.put("udid", openUDID);
            Crittercism.setMetadata(metaData);
        } catch (JSONException e) {
            // no op
        }
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        if (!isEnable) {
            return;
        }
        Crittercism.leaveBreadcrumb(breadcrumb);
    }

    public static void enterFunction() {
        // Element 3 is taken as the method that called enterFunction. The length check keeps a
        // short trace from indexing out of range and skips the breadcrumb in that case.
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        if (e.length > 3) {
            StackTraceElement element = e[3];
            leaveBreadcrumb(element.getClassName() + "." + element.getMethodName());
        }
    }

    public static void exitFunction() {
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        if (e.length > 3) {
            StackTraceElement element = e[3];
            // The ":Exit" suffix distinguishes the exit breadcrumb from the entry one, which
            // records the same Class.method name.
            leaveBreadcrumb(element.getClassName() + "." + element.getMethodName() + ":Exit");
        }
    }

    /**
     * Dereferences a null string, so every call throws NullPointerException.
     */
    public static void crushTest() {
        String s = null;
        char c = s.charAt(2);
    }

    /**
     * android.util.Logのエミュレーション
     * メッセージの種類はどのような条件化に限らずCrittercism.leaveBreadcrumbしている
     */
    public static class Log {

        public static void i(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.i(tag, msg);
            }
            // The breadcrumb is built as level letter, tag and message joined by colons. For
            // example, d("Net", "ok") records "D:Net:ok" whether or not debug logging is shown.
            DotCrittercism.leaveBreadcrumb("I:" + tag + ":" + msg);
        }

        public static void d(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.d(tag, msg);
            }
            DotCrittercism.leaveBreadcrumb("D:" + tag + ":" + msg);
        }

        public static void w(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.w(tag, msg);
            }
            DotCrittercism.leaveBreadcrumb("W:" + tag + ":" + msg);
        }

        public static void e(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.e(tag, msg);
            }
            DotCrittercism.leaveBreadcrumb("E:" + tag + ":" + msg);
        }
    }
}
