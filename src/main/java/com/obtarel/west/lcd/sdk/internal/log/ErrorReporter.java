package com.obtarel.west.lcd.sdk.internal.log;

/**
 * Reports an unexpected SDK error, tagged with a category and a code, to the error log.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(String category, String code, String message, Throwable throwable) {
        Logger.errorWithThrowable(TAG, "[" + category + "/" + code + "] " + message, throwable);
    }
}
