// Stand-in for the Cocos2d-x engine's Cocos2dxHelper: the engine's Java-side state (its activity,
// whose files directory is the engine's writable path; its listener; paused/ended flags; the
// background-music volume; the last edit-box answer) and getLogcat, which reads this process's log
// through the logcat tool (null when that cannot be run).
package org.cocos2dx.lib;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Cocos2dxHelper {

    public interface Cocos2dxHelperListener {
        void showDialog(String pTitle, String pMessage);

        void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag,
                int pReturnType, int pMaxLength);

        void runOnGLThread(Runnable pRunnable);
    }

    private static Activity sActivity = null;
    private static Cocos2dxHelperListener sListener = null;
    private static boolean sPaused = false;
    private static boolean sInitialized = false;
    private static float sBackgroundMusicVolume = 0.5f;
    private static String sEditTextResult = null;

    public static void init(Activity activity, Cocos2dxHelperListener listener) {
        sActivity = activity;
        sListener = listener;
        sPaused = false;
        sInitialized = true;
    }

    public static void onPause() {
        sPaused = true;
    }

    public static void onResume() {
        sPaused = false;
    }

    // Sound effects live in the native engine; here there are none to reload, only the state.
    public static void reloadEffects() {
        sPaused = false;
    }

    public static void end() {
        sInitialized = false;
        sListener = null;
        sActivity = null;
    }

    // Asked by the native engine: the directory its cached content lives under.
    public static String getCocos2dxWritablePath() {
        Activity activity = sActivity;
        return (activity == null) ? null : activity.getFilesDir().getAbsolutePath();
    }

    public static float getBackgroundMusicVolume() {
        return sBackgroundMusicVolume;
    }

    // The edit box's answer goes back to the engine on its GL thread.
    static void setEditTextDialogResult(final String result) {
        Cocos2dxHelperListener listener = sListener;
        if (listener == null) {
            sEditTextResult = result;
            return;
        }
        listener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                sEditTextResult = result;
            }
        });
    }

    public static String getLogcat() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
            StringBuilder log = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
            return (process.waitFor() == 0) ? log.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
