/*
 * Wraps the shared library's logger so output appears only when debug logging is on, and provides
 * breadcrumb hooks. enterFunction and exitFunction read the current stack to find the method that
 * called them and pass an "ENTER"/"EXIT" string to leaveBreadcrumbs. initAndStartSession and
 * leaveBreadcrumbs have empty bodies, so these strings are built and passed on, but nothing
 * records them.
 */
package jp.obtarel.dot;

import android.app.Application;

public class DotQualityTracking {
	/**
	 * Each level checks isShowDebugLog on every call, so nothing is logged in builds where it
	 * returns false.
	 */
	public static class Log {
		public static void i(String tag, String str) {
			if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
				com.ralnevan.android.sphybrid.utils.Log.i(tag, str);
			}
		}

		public static void d(String tag, String str) {
			if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
				com.ralnevan.android.sphybrid.utils.Log.d(tag, str);
			}
		}

		public static void w(String tag, String str) {
			if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
				com.ralnevan.android.sphybrid.utils.Log.w(tag, str);
			}
		}

		public static void e(String tag, String str) {
			if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
				com.ralnevan.android.sphybrid.utils.Log.e(tag, str);
			}
		}
	}

    // insert standard quality tracking initializer here.
    private static String apiKey = "REPLACE YOUR QUALITY TRACKING API KEY";

    public static void initAndStartSession( Application app )
    {
        // insert initializer
    }

    public static void leaveBreadcrumbs( String breadcrumb )
    {
    }

    public static void enterFunction(){
        // Entry 0 is the trace call itself and entry 2 is this method, so index 3 is taken as its
        // caller. For example, calling this from DotLoginSession.didLogout yields "ENTER
        // jp.obtarel.dot.DotLoginSession.didLogout". A trace that is too short logs the unknown
        // marker instead.
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        if( elems.length > 3 ){
            StackTraceElement elm = elems[3];
            DotQualityTracking.leaveBreadcrumbs( "ENTER " + elm.getClassName() + "." + elm.getMethodName() );
        }else{
            DotQualityTracking.leaveBreadcrumbs( "ENTER (UNKNOWN FUNCTION)" );
        }
    }

    public static void exitFunction(){
        // Uses the same index-3 rule as enterFunction, with an EXIT prefix.
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        if( elems.length > 3 ){
            StackTraceElement elm = elems[3];
            DotQualityTracking.leaveBreadcrumbs( "EXIT " + elm.getClassName() + "." + elm.getMethodName() );
        }else{
            DotQualityTracking.leaveBreadcrumbs( "EXIT (UNKNOWN FUNCTION)" );
        }
    }
}
