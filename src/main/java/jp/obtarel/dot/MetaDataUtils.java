package jp.obtarel.dot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.android.sphybrid.utils.Log;

/**
 * Reads the application's &lt;meta-data&gt; entries of the manifest.
 */
public class MetaDataUtils {
    private final static String TAG = "MetaDataUtils";

    /**
     * The application's meta-data (appId, region, mainVersion, patchVersion, ...). An app
     * without meta-data, or a failed lookup, gives an empty Bundle.
     */
    public static Bundle getAppMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return new Bundle();
    }
}
