/*
 * Routes app logging through static level switches and a destination setting before handing
 * messages to android.util.Log, and wraps android.os.Debug for method, native and heap profiling.
 * Each v/d/i/w/e call first checks its level flag, then prints only when the destination is
 * printLog_Local or printLog_Remote; printLog_None has no case, so the message is dropped. The
 * tracing helpers share two counters that are appended to trace and heap-dump file names, so start
 * and stop calls should be paired for each run to get a fresh name.
 */
package com.ralnevan.android.sphybrid.utils;

import android.os.Debug;

import java.io.IOException;

public class Log {
    public enum printLocation {
        printLog_None, printLog_Local, printLog_Remote
    };

    /**
     * Destination read by every level method; both non-None values lead to the same
     * android.util.Log call.
     */
    private static printLocation remote_log = printLocation.printLog_Local;

    /**
     * Level switches are assigned only here, so verbose and debug output stays off while info,
     * warn and error stay on.
     */
    private static boolean VERBOSE = false;
    private static boolean DEBUG = false;
    private static boolean INFO = true;
    private static boolean WARN = true;
    private static boolean ERR = true;
    /**
     * Counters appended to profiling file names; the stop methods advance them so the next run
     * does not reuse a name, e.g. the first method trace is "kickmotorMethod0" and the next
     * "kickmotorMethod1".
     */
    public static int flg_loadURL = 0, flg_MethodProfile = 0;

    public static void setDebugLogFlag(printLocation flg) {
        remote_log = flg;
    }

    /**
     * True for printLog_Local and printLog_Remote alike; it reflects only the destination, not the
     * level switches.
     */
    public static boolean isShowDebugLog() {
        boolean result = false;
        if (remote_log != printLocation.printLog_None) {
            result = true;
        }
        return result;
    }

    /**
     * Silent while VERBOSE is false; otherwise both destinations log identically and printLog_None
     * falls through the switch without output.
     */
    public static void v(String tag, String msg) {
        if (VERBOSE) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.v(tag, msg);
                break;
            case printLog_Local:
                android.util.Log.v(tag, msg);
                break;
            }
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (VERBOSE) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.v(tag, msg, tr);
                break;
            case printLog_Local:
                android.util.Log.v(tag, msg, tr);
                break;
            }
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.d(tag, msg);
                break;
            case printLog_Local:
                android.util.Log.d(tag, msg);
                break;
            }
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.d(tag, msg, tr);
                break;
            case printLog_Local:
                android.util.Log.d(tag, msg, tr);
                break;
            }
        }
    }

    /**
     * Same gate-then-switch pattern as the other level methods; with INFO true, output depends
     * only on the destination.
     */
    public static void i(String tag, String msg) {
        if (INFO) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.i(tag, msg);
                break;
            case printLog_Local:
                android.util.Log.i(tag, msg);
                break;
            }
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (INFO) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.i(tag, msg, tr);
                break;
            case printLog_Local:
                android.util.Log.i(tag, msg, tr);
                break;
            }
        }
    }

    public static void w(String tag, String msg) {
        if (WARN) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.w(tag, msg);
                break;
            case printLog_Local:
                android.util.Log.w(tag, msg);
                break;
            }
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (WARN) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.w(tag, msg, tr);
                break;
            case printLog_Local:
                android.util.Log.w(tag, msg, tr);
                break;
            }
        }
    }

    /**
     * ERR is true, so only printLog_None suppresses error output.
     */
    public static void e(String tag, String msg) {
        if (ERR) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.e(tag, msg);
                break;
            case printLog_Local:
                android.util.Log.e(tag, msg);
                break;
            }
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (ERR) {
            switch (remote_log) {
            case printLog_Remote:
                android.util.Log.e(tag, msg, tr);
                break;
            case printLog_Local:
                android.util.Log.e(tag, msg, tr);
                break;
            }
        }
    }

    /**
     * Starts a trace named with the current flg_MethodProfile; stopMethodTracing must follow
     * before another start, and it bumps the counter so the next file gets the next number.
     */
    public static void startMethodTracing() {
        Debug.startMethodTracing("kickmotorMethod" + flg_MethodProfile);
    }

    public static void stopMethodTracing() {
        Debug.stopMethodTracing();
        flg_MethodProfile++;
    }

    /**
     * Same start/stop pairing as method tracing but with its own counter, so load traces and
     * method traces are numbered independently.
     */
    public static void startLoadURLTracing() {
        Debug.startMethodTracing("kickmotorLoadURL" + flg_loadURL);
    }

    public static void stopLoadURLTracing() {
        Debug.stopMethodTracing();
        flg_loadURL++;
    }

    public static void startNativeTracing() {
        Debug.startNativeTracing();
    }

    /**
     * Stopping native tracing also advances flg_MethodProfile, so the next method trace or heap
     * dump name moves on by one.
     */
    public static void stopNativeTracing() {
        Debug.stopNativeTracing();
        flg_MethodProfile++;
    }

    /**
     * Writes a heap dump named with the current flg_MethodProfile value; the IOException from the
     * dump goes to the caller.
     */
    public static void dumpHprofData() throws IOException {
        Debug.dumpHprofData("kickmotorProfile" + flg_MethodProfile);
    }

    /**
     * Logs a fixed list of Debug binder and allocation counters, one line each at error level
     * under a single tag, bypassing remote_log and the level switches.
     */
    public static void getResulrofProfile() {
        android.util.Log.e("kickmotor_profile", "getBinderDeathObjectCount::"
                + Debug.getBinderDeathObjectCount());
        android.util.Log.e("kickmotor_profile", "getBinderLocalObjectCount::"
                + Debug.getBinderLocalObjectCount());
        android.util.Log.e("kickmotor_profile", "getBinderProxyObjectCount::"
                + Debug.getBinderProxyObjectCount());
        android.util.Log.e("kickmotor_profile",
                "getBinderReceivedTransactions::"
                        + Debug.getBinderReceivedTransactions());
        android.util.Log.e("kickmotor_profile", "getBinderSentTransactions::"
                + Debug.getBinderSentTransactions());
        android.util.Log.e("kickmotor_profile", "getGlobalAllocCount::"
                + Debug.getGlobalAllocCount());
        android.util.Log.e("kickmotor_profile", "getGlobalAllocSize::"
                + Debug.getGlobalAllocSize());
        android.util.Log.e("kickmotor_profile", "getGlobalClassInitCount::"
                + Debug.getGlobalClassInitCount());
        android.util.Log.e("kickmotor_profile", "getGlobalClassInitTime::"
                + Debug.getGlobalClassInitTime());
        android.util.Log.e("kickmotor_profile",
                "getGlobalExternalAllocCount::"
                        + Debug.getGlobalExternalAllocCount());
        android.util.Log.e("kickmotor_profile", "getGlobalExternalAllocSize::"
                + Debug.getGlobalExternalAllocSize());
        android.util.Log.e("kickmotor_profile",
                "getGlobalExternalFreedCount::"
                        + Debug.getGlobalExternalFreedCount());
        android.util.Log.e("kickmotor_profile", "getGlobalExternalFreedSize::"
                + Debug.getGlobalExternalFreedSize());
        android.util.Log.e("kickmotor_profile", "getGlobalFreedCount::"
                + Debug.getGlobalFreedCount());
        android.util.Log.e("kickmotor_profile", "getGlobalFreedSize::"
                + Debug.getGlobalFreedSize());
        android.util.Log.e("kickmotor_profile", "getGlobalGcInvocationCount::"
                + Debug.getGlobalGcInvocationCount());
        android.util.Log.e("kickmotor_profile", "getLoadedClassCount::"
                + Debug.getLoadedClassCount());
    }

    /**
     * One shared instruction counter, created once in the static initializer so the two methods
     * below always have an instance.
     */
    static Debug.InstructionCount icount;
    static {
        icount = new Debug.InstructionCount();
    }

    public static void constructInstructionCount() {
        icount.resetAndStart();
    }

    public static void showInstructionCount() {
        // collect() reports whether counts were gathered; output goes to System.out only then, not
        // through android.util.Log.
        if (icount.collect()) {
            System.out.println("Total instructions executed: "
                    + icount.globalTotal());
            System.out.println("Method invocations: "
                    + icount.globalMethodInvocations());
        }
    }

    public static void showMemoryInfo() {
    }
}
