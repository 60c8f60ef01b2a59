package jp.obtarel.dot;

import android.content.Context;
import android.webkit.WebStorage;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.File;

/**
 * Platform-side storage of the game page: its web storage and the app's caches.
 */
public class PlatformBridge {
    private final static String TAG = "PlatformBridge";

    /**
     * Set by Dot.onCreate to the application context before any call here.
     */
    public static Context context;

    /**
     * Clears the page's storage (local storage, web databases) and the app's caches, so that a
     * boot against another server starts from nothing stored by the previous one.
     */
    public static void storageClear() {
        WebStorage.getInstance().deleteAllData();
        if (context == null) {
            Log.e(TAG, "storageClear: no context");
            return;
        }
        deleteContents(context.getDir("localstorage", Context.MODE_PRIVATE));
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = (dir != null) ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Log.e(TAG, "could not delete " + file.getPath());
            }
        }
    }
}
