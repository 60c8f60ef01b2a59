/*
 * Process-wide singleton of SDK configuration and device facts, built by init from a Context. The
 * constructor reads the lcd.json asset for flags, the host and referrer receivers. It then records
 * the package name, version, a SHA-1 of the first signing certificate, the carrier, the network
 * type, the real screen size and whether a given package is installed. Static accessors return
 * fixed fallbacks while no instance exists, and setters do nothing then. Store type, client and
 * sender IDs and the published version are set later through setters, while the referrer and user
 * ID live in SharedPreferences instead of fields.
 */
package com.obtarel.west.lcd.sdk.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Capabilities {

    private static String TAG = "Capabilities";

    /**
     * Null until init succeeds; every instance-backed accessor checks it first.
     */
    private static Capabilities instance;
    /**
     * Fixed at class load, so it is available even before init.
     */
    private static final String sdkVersion = String.format("Android-%s-%s", "v2.7.0.797", "7bb18af");

    private String appVersion;
    private String carrier;
    private String networkType;
    private String bundleId;
    private String signatureHash;
    private String googleSenderId;
    private String googleClientId;
    private String publishedAppVersion;
    private String host;
    private int deviceWidth;
    private int deviceHeight;
    private Context context;
    /**
     * These defaults apply when lcd.json is missing or omits the key.
     */
    private boolean sandbox = false;
    private boolean staging = false;
    private boolean debugLog = false;
    private boolean fullScreen = true;
    private boolean developer;

    /**
     * Filled only from lcd.json; getReferrerReceivers hands out this same list.
     */
    private ArrayList<String> referrerReceivers = new ArrayList<String>();
    private StoreAccount.StoreType storeType;

    /**
     * Only IOException from reading the asset is handled here; malformed JSON, a key of the wrong
     * type, a missing package or a missing digest algorithm throws out of init.
     */
    private Capabilities(Context context)
            throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        this.context = context;
        try {
            InputStream lcdIs = context.getResources().getAssets().open("lcd.json");
            InputStreamReader inputreader = new InputStreamReader(lcdIs);
            StringBuilder builder = new StringBuilder();
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = buffreader.readLine();
            // readLine drops the line breaks, which JSON treats as plain whitespace.
            while (line != null) {
                builder.append(line);
                line = buffreader.readLine();
            }
            buffreader.close();

            JSONObject rootobj = new JSONObject(builder.toString());
            // Parse value
            if (rootobj.has("sandbox")) {
                this.sandbox = rootobj.getBoolean("sandbox");
            }
            if (rootobj.has("staging")) {
                this.staging = rootobj.getBoolean("staging");
            }
            if (rootobj.has("debugLog")) {
                this.debugLog = rootobj.getBoolean("debugLog");
            }
            if (rootobj.has("fullScreen")) {
                this.fullScreen = rootobj.getBoolean("fullScreen");
            }
            if (rootobj.has("host")) {
                this.host = rootobj.getString("host");
            }
            // Example: {"debugLog":true} alone ends with debugLog false, while
            // {"staging":true,"debugLog":true} keeps it true.
            if (!sandbox && !staging) {
                // force disable debug log
                // unless sandbox or staging is set.
                debugLog = false;
            }
            if (rootobj.has("referrerReceivers")) {
                JSONArray rRecs = rootobj.getJSONArray("referrerReceivers");
                for (int i = 0; i < rRecs.length(); i++) {
                    referrerReceivers.add(rRecs.getString(i));
                }
            }
        } catch (IOException e) {
            Logger.info(TAG, "Error reading lcd.json! Loading default config!");
        }

        Logger.info(TAG, "sandbox : " + sandbox);
        Logger.info(TAG, "staging : " + staging);

        this.bundleId = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        PackageInfo app = pm.getPackageInfo(this.bundleId, PackageManager.GET_ACTIVITIES);
        this.appVersion = app.versionName;

        // Only the first signature is hashed, into a 40-character hex string by sha1Hex.
        PackageInfo packageInfo = pm.getPackageInfo(this.bundleId, PackageManager.GET_SIGNATURES);
        Signature signature = packageInfo.signatures[0];
        this.signatureHash = sha1Hex(signature.toByteArray());

        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.carrier = tManager.getNetworkOperatorName();
        // An empty or null operator name, as on a device without a SIM, is stored as "UNKNOWN".
        if (this.carrier == null || "".equals(this.carrier)) {
            this.carrier = "UNKNOWN";
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // "wwan" is reported only for a connected non-Wi-Fi network; with no active or no
        // connected network the value stays "wifi".
        this.networkType = "wifi";
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    this.networkType = "wwan";
                }
            }
        }

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // These sizes are fallbacks, replaced below by the full display size when it can be read.
        deviceWidth = display.getWidth();
        deviceHeight = display.getHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            deviceWidth = displayMetrics.widthPixels;
            deviceHeight = displayMetrics.heightPixels;
        } else {
            // Older releases are tried by reflection; any failure is swallowed and the
            // getWidth/getHeight values above are kept.
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                deviceWidth = (Integer)mGetRawW.invoke(display);
                deviceHeight = (Integer)mGetRawH.invoke(display);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        // True when the named package is among the installed applications.
        this.developer = false;
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals("com.obtarel.west.lcd.LCDSampleApp")) {
                this.developer = true;
            }
        }

        Logger.debug(TAG, toString());
    }

    /**
     * Values filled by setters after init, such as storeType and googleClientId, show as null
     * until they are set. referrerReceivers prints doubly bracketed, since the list's own toString
     * adds brackets too.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Capabilities: [");

        sb.append("SDK_VERSION=").append(sdkVersion).append(", ");
        sb.append("sandbox=").append(sandbox).append(", ");
        sb.append("staging=").append(staging).append(", ");
        sb.append("debugLog=").append(debugLog).append(", ");
        sb.append("fullScreen=").append(fullScreen).append(", ");
        sb.append("bundleId=").append(bundleId).append(", ");
        sb.append("storeType=").append(storeType).append(", ");
        sb.append("googleClientId=").append(googleClientId).append(", ");
        sb.append("googleSenderId=").append(googleSenderId).append(", ");
        sb.append("appVersion=").append(appVersion).append(", ");
        sb.append("carrier=").append(carrier).append(", ");
        sb.append("networkType=").append(networkType).append(", ");
        sb.append("deviceWidth=").append(deviceWidth).append(", ");
        sb.append("deviceHeight=").append(deviceHeight).append(", ");
        sb.append("developer=").append(developer).append(", ");
        sb.append("publishedAppVersion=").append(publishedAppVersion).append(", ");

        sb.append("referrerReceivers=").append("[").append(referrerReceivers).append("]");
        return sb.toString();
    }

    /**
     * The first successful call wins, and later contexts are ignored. If the constructor throws,
     * instance stays null and init can be called again.
     */
    public static void init(Context context)
            throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (instance == null) {
            instance = new Capabilities(context);
        }
    }

    public static boolean isSandbox() {
        if (instance == null) {
            return false;
        }
        return instance.sandbox;
    }

    public static boolean isStaging() {
        if (instance == null) {
            return false;
        }
        return instance.staging;
    }

    public static boolean isDebugLog() {
        if (instance == null) {
            return false;
        }
        return instance.debugLog;
    }

    /**
     * Defaults to true before init, matching the field default used when lcd.json omits
     * fullScreen.
     */
    public static boolean isFullScreen() {
        if (instance == null) {
            return true;
        }
        return instance.fullScreen;
    }

    public static String getBundleId() {
        if (instance == null) {
            return null;
        }
        return instance.bundleId;
    }

    /**
     * The LCD service host set in lcd.json, or null to use the built-in one.
     */
    public static String getHost() {
        if (instance == null) {
            return null;
        }
        return instance.host;
    }

    public static String getSignatureHash() {
        if (instance == null) {
            return null;
        }
        return instance.signatureHash;
    }

    public static StoreAccount.StoreType getStoreType() {
        if (instance == null) {
            return null;
        }
        return instance.storeType;
    }

    /**
     * Like the other setters, this does nothing before init.
     */
    public static void setStoreType(StoreAccount.StoreType store) {
        if (instance != null) {
            instance.storeType = store;
        }
    }

    public static String getGoogleClientId() {
        if (instance == null) {
            return null;
        }
        return instance.googleClientId;
    }

    public static void setGoogleClientId(String clientId) {
        if (instance != null) {
            instance.googleClientId = clientId;
        }
    }

    public static void setGoogleSenderId(String senderId) {
        if (instance != null) {
            instance.googleSenderId = senderId;
        }
    }

    public static String getAppVersion() {
        if (instance == null) {
            return null;
        }
        return instance.appVersion;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * On a release build CODENAME is "REL", giving a value such as "REL 11".
     */
    public static String getOsVersion() {
        return Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getCarrier() {
        if (instance == null) {
            return null;
        }
        return instance.carrier;
    }

    public static String getNetworkType() {
        if (instance == null) {
            return null;
        }
        return instance.networkType;
    }

    /**
     * -1 before init, which no real display size can be.
     */
    public static int getDeviceWidth() {
        if (instance == null) {
            return -1;
        }
        return instance.deviceWidth;
    }

    public static int getDeviceHeight() {
        if (instance == null) {
            return -1;
        }
        return instance.deviceHeight;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The zone's offset now, with its DST amount only while DST is in effect. For a zone at +1h
     * with 1h DST, this gives 3600000 ms in winter and 7200000 ms in summer.
     */
    public static int getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Before init a fresh empty list is returned; afterwards it is the instance's own list, so
     * changes made by a caller persist.
     */
    public static List<String> getReferrerReceivers() {
        if (instance == null) {
            return new ArrayList<String>();
        }
        return instance.referrerReceivers;
    }

    /**
     * Ignored for null or empty input or before init. The value is written synchronously with
     * commit, so it survives restarts.
     */
    public static void setReferrer(String referrer) {
        if (referrer != null && instance != null && !referrer.isEmpty()) {
            SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("referrer", referrer);
            edit.commit();
        }
    }

    /**
     * Null before init or when no referrer was ever stored.
     */
    public static String getReferrer() {
        if (instance == null) {
            return null;
        }
        SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
        return prefs.getString("referrer", null);
    }

    public static boolean isDeveloper() {
        if (instance == null) {
            return false;
        }
        return instance.developer;
    }

    public static String getPublishedAppVersion() {
        if (instance == null) {
            return null;
        }
        return instance.publishedAppVersion;
    }

    public static void setPublishedAppVersion(String publishedAppVersion) {
        if (instance == null) {
            return;
        }
        instance.publishedAppVersion = publishedAppVersion;
    }

    /**
     * Stored in the same preferences file as the referrer; since 0 means "no user", storing 0
     * makes hasUserId false.
     */
    public static void setUserId(long userId) {
        if (instance == null) {
            return;
        }
        SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("userId", userId);
        edit.commit();
    }

    public static long getUserId() {
        if (instance == null) {
            return 0;
        }
        SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
        return prefs.getLong("userId", 0);
    }

    /**
     * False before init, when nothing is stored, or when 0 was stored.
     */
    public static boolean hasUserId() {
        return getUserId() != 0;
    }

    /**
     * BigInteger(1, …) reads the digest as unsigned, and %040x pads with leading zeros. A digest
     * starting with byte 0x00 would otherwise print only 38 digits; here it always gives 40
     * lowercase hex characters.
     */
    private static String sha1Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        digest.reset();
        digest.update(data);
        byte[] sha1 = digest.digest();

        return String.format("%040x", new BigInteger(1, sha1));
    }

}
