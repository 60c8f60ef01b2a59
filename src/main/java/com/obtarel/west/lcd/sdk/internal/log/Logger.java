/*
 * Static wrappers over android.util.Log, each gated by a flag. Verbose is off, while info, warn
 * and error are on; this class has no setters for them. Debug output instead follows
 * Capabilities.isDebugLog(), which is false until Capabilities.init has run and stays false unless
 * sandbox or staging is configured.
 */
package com.obtarel.west.lcd.sdk.internal.log;

import android.util.Log;

import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

public class Logger {

    private static boolean verboseEnabled = false;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    public static void verbose(String tag, String message) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }
    }

    /**
     * Debug messages logged before Capabilities.init succeeds are dropped, because isDebugLog
     * returns false without an instance.
     */
    public static void debug(String tag, String message) {
        if (Capabilities.isDebugLog()) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (errorEnabled) {
            Log.e(tag, message);
        }
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (errorEnabled) {
            Log.e(tag, message, throwable);
        }
    }
}
