package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * An open device id that stays the same for the app once made: the device's ANDROID_ID when it
 * is usable, else a random 64-bit hex value. It is kept in the app's preferences.
 */
public class OpenUDID2 {
    private final static String PREFS_NAME = "openudid_prefs";
    private final static String PREF_KEY = "openudid";
    // The ANDROID_ID that many devices of one old model share, so it is not an id.
    private final static String SHARED_ANDROID_ID = "9774d56d682e549c";

    public static synchronized String getOpenUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(PREF_KEY, null);
        if (udid != null) {
            return udid;
        }
        udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid == null || udid.length() < 15 || udid.equals(SHARED_ANDROID_ID)) {
            udid = Long.toHexString(new SecureRandom().nextLong()).toLowerCase(Locale.US);
        }
        prefs.edit().putString(PREF_KEY, udid).commit();
        return udid;
    }
}
