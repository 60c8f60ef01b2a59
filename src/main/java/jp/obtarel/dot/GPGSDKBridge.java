/*
 * Wraps Google Sign-In and the Play Games clients behind static state shared by all instances: the
 * current activity, the signed-in account and the callback waiting for the sign-in screen. signIn
 * tries a silent sign-in. If that fails, it parks the callback and starts the sign-in screen,
 * whose result Dot must pass to onActivityResultGPG to store the account and answer the callback.
 * onStartGPG re-signs silently when the preference flag says the player signed in before, and
 * onStopGPG drops the account. Achievement and leaderboard calls first check for an account and
 * only log when there is none. submitScore and signOutFromGPG use the stored activity, so
 * onStartGPG, initialize or signIn must run before them.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralnevan.android.sphybrid.utils.Log;

import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * Google Play Games for the page: sign-in (silent for a player who signed in before, else the
 * sign-in screen), sign-out, achievements and leaderboards. The signed-in account is shared by
 * the process; Dot hands its start, stop and activity results here.
 */
public class GPGSDKBridge {
    private final static String TAG = "GPGSDKBridge";

    /**
     * Request codes that set the sign-in result apart from the games screens. onActivityResultGPG
     * handles only RC_SIGN_IN.
     */
    private final static int RC_SIGN_IN = 9001;
    private final static int RC_GAMES_UI = 9002;

    private final static String PREFS_NAME = "gpgs";
    // Set by a sign-in and cleared by a sign-out: a player who signed in is signed in silently.
    private final static String KEY_AUTO_SIGN_IN = "autoSignIn";

    /**
     * Static, so every instance sees the last activity passed to onStartGPG or signIn, and the
     * same account.
     */
    private static Activity activity;
    private static GoogleSignInAccount account;
    /**
     * Set only while the sign-in screen is open, and cleared when its result arrives.
     */
    private static PlatformSuccessCallback pendingSignInCallback;

    public void initialize(Activity activity) {
        onStartGPG(activity);
    }

    public static void onStartGPG(Activity activity) {
        GPGSDKBridge.activity = activity;
        // Runs on every start; it does nothing if an account is already held or the player never
        // signed in.
        silentSignInIfSignedInBefore(activity);
    }

    /**
     * The activity is no longer shown: the account is let go until onStartGPG signs in again
     * (silently) or a sign-in result arrives.
     */
    public static void onStopGPG() {
        account = null;
    }

    /**
     * Signs in silently, or else opens the sign-in screen; the callback gets onSuccess(true) once
     * signed in and onSuccess(false) when the player did not sign in.
     */
    public void signIn(final Activity activity, final PlatformSuccessCallback callback) {
        // Stored so that calls without an activity parameter, such as submitScore, use this one.
        GPGSDKBridge.activity = activity;
        final GoogleSignInClient client = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        client.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    signedIn(activity, task.getResult());
                    callback.onSuccess(true);
                } else {
                    // Only one callback can wait. A second signIn while the screen is open
                    // replaces the first, which then never gets an answer.
                    pendingSignInCallback = callback;
                    activity.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
                }
            }
        });
    }

    public static void onActivityResultGPG(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes, including RC_GAMES_UI, are ignored here.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        // Taken and cleared before answering, so the same callback is never answered twice.
        PlatformSuccessCallback callback = pendingSignInCallback;
        pendingSignInCallback = null;
        // The account is null when the player backed out or sign-in failed; the resultCode is only
        // logged.
        GoogleSignInAccount signedInAccount = Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount();
        if (signedInAccount != null) {
            signedIn(activity, signedInAccount);
        } else {
            Log.i(TAG, "sign-in not done: resultCode=" + resultCode);
        }
        if (callback != null) {
            // Answers true only when an account was obtained.
            callback.onSuccess(signedInAccount != null);
        }
    }

    public void signOutFromGPG() {
        // The sign-out task is not awaited. Clearing the flag keeps the next onStartGPG from
        // signing back in silently.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_AUTO_SIGN_IN, false).commit();
        account = null;
    }

    /**
     * Reflects only the held account. It is false after onStopGPG until the silent sign-in of the
     * next start completes.
     */
    public boolean isConnected() {
        return account != null;
    }

    public void openAchievementUI(Activity activity) {
        if (isConnectedOrLog("openAchievementUI")) {
            startGamesUI(activity, Games.getAchievementsClient(activity, account).getAchievementsIntent());
        }
    }

    public void unlockAchievement(Activity activity, String achievementId) {
        if (isConnectedOrLog("unlockAchievement")) {
            Games.getAchievementsClient(activity, account).unlock(achievementId);
        }
    }

    public void incrementAchievement(Activity activity, String achievementId, int numSteps) {
        if (isConnectedOrLog("incrementAchievement")) {
            // Adds numSteps to an incremental achievement; Play Games keeps the running total.
            Games.getAchievementsClient(activity, account).increment(achievementId, numSteps);
        }
    }

    public void openAllLeaderboardsUI(Activity activity) {
        if (isConnectedOrLog("openAllLeaderboardsUI")) {
            startGamesUI(activity, Games.getLeaderboardsClient(activity, account).getAllLeaderboardsIntent());
        }
    }

    public void openLeaderboardUI(Activity activity, String leaderboardId) {
        if (isConnectedOrLog("openLeaderboardUI")) {
            startGamesUI(activity, Games.getLeaderboardsClient(activity, account).getLeaderboardIntent(leaderboardId));
        }
    }

    public void submitScore(String leaderboardId, int score) {
        if (isConnectedOrLog("submitScore")) {
            // Uses the static activity rather than a parameter.
            Games.getLeaderboardsClient(activity, account).submitScore(leaderboardId, score);
        }
    }

    /**
     * Shared guard for every games call: without an account it logs the caller's name and tells it
     * to do nothing.
     */
    private static boolean isConnectedOrLog(String what) {
        if (account == null) {
            Log.i(TAG, what + ": not signed in");
            return false;
        }
        return true;
    }

    /**
     * Screen intents arrive as tasks. A failed task is only logged, and nothing is started.
     */
    private static void startGamesUI(final Activity activity, Task<Intent> intentTask) {
        intentTask.addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    activity.startActivityForResult(task.getResult(), RC_GAMES_UI);
                } else {
                    Log.e(TAG, "games screen: " + task.getException());
                }
            }
        });
    }

    /**
     * Stores the account and sets the flag that lets later starts sign in silently.
     */
    private static void signedIn(Activity activity, GoogleSignInAccount signedInAccount) {
        account = signedInAccount;
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_AUTO_SIGN_IN, true).commit();
    }

    private static void silentSignInIfSignedInBefore(final Activity activity) {
        if (account != null
                || !activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SIGN_IN, false)) {
            return;
        }
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            // Success does not rewrite the flag (it is already true). A failure
                            // leaves it set, so the next start tries again.
                            account = task.getResult();
                        } else {
                            Log.i(TAG, "silent sign-in: " + task.getException());
                        }
                    }
                });
    }
}
