/*
 * Collects app and device facts into string maps for reporting. getClientInfo gathers the app
 * label, version code, device model, OS level, chosen design height and CPU ABIs, while
 * getClientVersion returns only the package's version code and name.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ClientInfo {
	/**
	 * internal is unboxed, so it must be non-null, and it is stored as "1" or "0". The logical
	 * screen height comes from ScreenUtils.getAspectRatio, so ScreenUtils.init must have run first
	 * unless a ratio is already cached.
	 */
	public static Map<String, String> getClientInfo(Context context, Boolean internal) {
        String appName = "";
        String versionCode = "";
        Map<String, String> pairs = new HashMap<String, String>();

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) pm.getApplicationLabel(ai);
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(pi.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pairs.put("ci_appname", URLEncoder.encode(appName));
        pairs.put("ci_appversion", versionCode);
        pairs.put("ci_appinternal", internal ? "1" : "0");
        pairs.put("ci_device", URLEncoder.encode(android.os.Build.MODEL));
        pairs.put("ci_systemname", "Android");
        pairs.put("ci_systemversion", String.valueOf(android.os.Build.VERSION.SDK_INT));
        pairs.put("ci_logical_screen_height", String.valueOf(ScreenUtils.getAspectRatio().designHeight));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SUPPORTED_ABIS exists only from API 21, so older devices get no ci_supported_abis
            // key; names are comma-joined with no trailing separator, e.g.
            // "arm64-v8a,armeabi-v7a".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(Build.SUPPORTED_ABIS[i]);
            }
            pairs.put("ci_supported_abis", sb.toString());
        }
        return pairs;
    }

    public static Map<String, String> getClientVersion(Context context) {
        String versionName = "";
        String versionCode = "";
        Map<String, String> pairs = new HashMap<String, String>();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(pi.versionCode);
            // String.valueOf turns a null versionName into the text "null" rather than leaving it
            // empty.
            versionName = String.valueOf(pi.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pairs.put("versionCode", versionCode);
        pairs.put("versionName", versionName);

        return pairs;
    }
}
