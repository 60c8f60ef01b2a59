/*
 * Gathers device and install identifiers as strings for logging. It turns every null into an empty
 * string, so callers never receive null. dump logs all of them at warning level, but only while
 * debug logging is shown.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class IdentifierUtil {
    private static final String TAG = "IdentifierUtil";

    public static String odin1(Context context)
    {
        return notNull(ODIN.getODIN1(context));
    }

    public static String sha1MacAddress(Context context)
    {
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();

        // The Wi-Fi MAC address is hashed with ODIN.SHA1 before it is returned; a null hash result
        // becomes "".
        String mac = info.getMacAddress();
        return notNull(ODIN.SHA1(mac));
    }

    public static String androidId(Context context)
    {
        return notNull(ODIN.getAndroidId(context));
    }

    public static String tmDeviceId(Context context)
    {
        // The three telephony identifiers always return an empty string.
        return "";
    }

    public static String tmSimSerialNumber(Context context)
    {
        return "";
    }

    public static String tmSubscriberId(Context context)
    {
        return "";
    }

    public static String installReferrer(Context context)
    {
        // Reads the referrer file in the app's private files directory, and only its first line.
        // An empty file yields null from readLine, which is turned into "".
        File file = new File(context.getFilesDir().getAbsolutePath()+"/referrer");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return notNull(reader.readLine());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // A missing or unreadable file falls through to here and yields "".
        return notNull(null);
    }

    public static void dump(Context context)
    {
        if (Log.isShowDebugLog()) {
            Log.w(TAG, "odin1=" + odin1(context));
            Log.w(TAG, "sha1MacAddress=" + sha1MacAddress(context));
            Log.w(TAG, "androidId=" + androidId(context));
            Log.w(TAG, "tmDeviceId=" + tmDeviceId(context));
            Log.w(TAG, "tmSimSerialNumber=" + tmSimSerialNumber(context));
            Log.w(TAG, "tmSubscriberId=" + tmSubscriberId(context));
            Log.w(TAG, "installReferrer=" + installReferrer(context));
        }
    }

    private static String notNull(String value)
    {
        return value == null ? "" : value;
    }
}
