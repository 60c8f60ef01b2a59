/*
 * Splits the OAuth handshake across two calls. authorize gets a request token on a worker thread,
 * parks it with the Twitter instance and callback in static fields under the class lock, and opens
 * the browser. receiveOAuthCallback takes that state, exchanges the verifier for an access token
 * on another worker thread and stores it in the "twitter" preferences. getAccountName and
 * postTweet read the stored token and call the API off the main thread. Results from worker
 * threads are posted to the main thread through a main-looper Handler. showTweetDialog chains
 * authorize into postTweet when no token is stored yet.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.InputStream;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter for the page over twitter4j: OAuth 1.0a authorization in the browser (its callback URL
 * comes back through IntentProxyActivity and Dot to receiveOAuthCallback), the stored access
 * token, the account's screen name and the tweet dialog. The API endpoints are twitter4j's own
 * configuration (twitter4j.properties or its system properties).
 */
public class TwitterBridge {
    private final static String TAG = "TwitterBridge";

    /**
     * All three keys share one preferences file, so clearAccessToken also drops the stored screen
     * name.
     */
    private final static String PREFS_NAME = "twitter";
    private final static String KEY_TOKEN = "oauth_token";
    private final static String KEY_TOKEN_SECRET = "oauth_token_secret";
    private final static String KEY_SCREEN_NAME = "screen_name";

    /**
     * Used by authorize and by answerOnMainThread. DialogCallback extends it, so postTweet can
     * answer a dialog through the same path.
     */
    public interface Callback {
        void onSuccess();
        void onError();
    }

    /**
     * getAccountName passes the screen name, or an error text, as its single argument.
     */
    public interface CallbackWithArgs {
        void onSuccess(Object... args);
        void onError(Object... args);
    }

    public interface DialogCallback extends Callback {
        void onCanceled();
    }

    /**
     * The OAuth callback URL (AppConfig's twitterCallbackURL), known once a bridge exists.
     */
    public static String twitterCallbackURL;

    // The authorization waiting for the browser's callback.
    private static Twitter pendingTwitter;
    /**
     * These four are written and cleared together under the class lock. A new authorize before the
     * callback arrives overwrites the pending one, whose callback is then never answered.
     */
    private static RequestToken pendingRequestToken;
    private static Callback pendingCallback;
    /**
     * The application context, so the token can still be stored after the activity that started
     * authorization is gone.
     */
    private static Context pendingContext;

    private final Activity activity;

    public TwitterBridge(Activity activity) {
        this.activity = activity;
        // Set on every construction, so it is known before this bridge's authorize reads it.
        twitterCallbackURL = AppConfig.getTwitterCallbackUrl();
    }

    public boolean hasAccessToken() {
        // A token counts only when both token and secret are stored.
        return loadAccessToken(activity) != null;
    }

    public void clearAccessToken() {
        getPrefs(activity).edit().clear().commit();
    }

    /**
     * Gets a request token and opens its authorization page in the browser. The callback is
     * answered from receiveOAuthCallback, once the access token is stored.
     */
    public void authorize(final Callback callback) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Consumer credentials only; the request-token step needs no access token.
                    final Twitter twitter = newTwitter(null);
                    final RequestToken requestToken = twitter.getOAuthRequestToken(twitterCallbackURL);
                    // The pending state is stored on the main thread just before the browser
                    // opens, so it exists before any callback can come back.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TwitterBridge.class) {
                                pendingTwitter = twitter;
                                pendingRequestToken = requestToken;
                                pendingCallback = callback;
                                pendingContext = context;
                            }
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(requestToken.getAuthorizationURL())));
                        }
                    });
                } catch (Exception e) {
                    // Any failure, of network or configuration, ends the authorization with
                    // onError on the main thread.
                    Log.e(TAG, "request token: " + e);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Finishes a pending authorization with the "twitter_oauth_verifier" extra that
     * IntentProxyActivity took from the callback URL; without a verifier the player declined, and
     * the authorization ends with an error. Other intents are left alone.
     */
    public static void receiveOAuthCallback(Intent intent) {
        // Read before the lock. An intent carrying the extra with a null value is a declined
        // authorization, while an intent without the extra is unrelated and is ignored.
        final String verifier = intent.getStringExtra("twitter_oauth_verifier");
        final Twitter twitter;
        final RequestToken requestToken;
        final Callback callback;
        final Context context;
        synchronized (TwitterBridge.class) {
            // With nothing pending, for example on a second delivery of the same callback URL, the
            // intent is ignored.
            if (!intent.hasExtra("twitter_oauth_verifier") || pendingRequestToken == null) {
                return;
            }
            twitter = pendingTwitter;
            requestToken = pendingRequestToken;
            callback = pendingCallback;
            context = pendingContext;
            // Cleared at once, so each pending authorization is finished at most once.
            pendingTwitter = null;
            pendingRequestToken = null;
            pendingCallback = null;
            pendingContext = null;
        }
        // The pending state is already consumed, so a declined authorization cannot be resumed;
        // the player has to authorize again.
        if (verifier == null) {
            answerOnMainThread(false, callback);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    // The network exchange runs on this worker thread. Token, secret and screen
                    // name are committed before answering, so hasAccessToken is already true when
                    // onSuccess runs.
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    getPrefs(context).edit()
                            .putString(KEY_TOKEN, accessToken.getToken())
                            .putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
                            .putString(KEY_SCREEN_NAME, accessToken.getScreenName())
                            .commit();
                    success = true;
                } catch (Exception e) {
                    Log.e(TAG, "access token: " + e);
                    success = false;
                }
                answerOnMainThread(success, callback);
            }
        }).start();
    }

    /**
     * Answers the account's screen name (a String) as read from the API with the stored token.
     */
    public void getAccountName(final CallbackWithArgs callback) {
        final Context context = activity.getApplicationContext();
        final AccessToken accessToken = loadAccessToken(context);
        // Answered at once on the caller's thread, not posted to the main thread.
        if (accessToken == null) {
            callback.onError("no access token");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The screen name comes from a live verifyCredentials call, and the stored
                    // name is refreshed with it.
                    final String name = newTwitter(accessToken).verifyCredentials().getScreenName();
                    getPrefs(context).edit().putString(KEY_SCREEN_NAME, name).commit();
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(name);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "verify credentials: " + e);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the tweet (text and URL, editable) for the player to post or cancel. Posting
     * authorizes first when no access token is stored, and attaches the image at imageURL.
     */
    public static void showTweetDialog(final Activity activity, String text, String url, final String imageURL,
                                       final DialogCallback callback) {
        // Text and URL are joined with one space only when both are non-empty. For example, "Hi"
        // and u give "Hi u", null text and u give u, and an empty URL leaves the text alone.
        String body = (text != null) ? text : "";
        if (url != null && url.length() > 0) {
            body = (body.length() > 0) ? body + " " + url : url;
        }
        final EditText editText = new EditText(activity);
        editText.setText(body);
        new AlertDialog.Builder(activity)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String status = editText.getText().toString();
                        // A fresh bridge per click also refreshes twitterCallbackURL from
                        // AppConfig.
                        final TwitterBridge bridge = new TwitterBridge(activity);
                        if (bridge.hasAccessToken()) {
                            postTweet(activity, status, imageURL, callback);
                        } else {
                            // The status is read at click time, so the text posted after
                            // authorization is the one the player confirmed. A failed
                            // authorization reports onError without posting.
                            bridge.authorize(new Callback() {
                                @Override
                                public void onSuccess() {
                                    postTweet(activity, status, imageURL, callback);
                                }

                                @Override
                                public void onError() {
                                    callback.onError();
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button and a back-press or outside-touch cancel both end in
                        // onCanceled.
                        callback.onCanceled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCanceled();
                    }
                })
                .show();
    }

    private static void postTweet(Context context, final String status, final String imageURL,
                                  final DialogCallback callback) {
        // The token is read on the caller's thread; the posting itself runs on a worker thread.
        final AccessToken accessToken = loadAccessToken(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                InputStream image = null;
                try {
                    StatusUpdate update = new StatusUpdate(status);
                    if (imageURL != null && imageURL.length() > 0) {
                        // The image is streamed from imageURL and attached under its last path
                        // segment, so a URL ending in /shot.png is sent as shot.png.
                        image = new URL(imageURL).openStream();
                        update.setMedia(Uri.parse(imageURL).getLastPathSegment(), image);
                    }
                    newTwitter(accessToken).updateStatus(update);
                    success = true;
                } catch (Exception e) {
                    Log.e(TAG, "tweet: " + e);
                    success = false;
                } finally {
                    // The stream is closed whether or not the post succeeded.
                    if (image != null) {
                        try {
                            image.close();
                        } catch (Exception e) {
                            // closed already
                        }
                    }
                }
                answerOnMainThread(success, callback);
            }
        }).start();
    }

    /**
     * A new client per call, with the consumer key and secret from AppConfig. The access token is
     * added only when given.
     */
    private static Twitter newTwitter(AccessToken accessToken) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(AppConfig.getTwitterConsumerKey(), AppConfig.getTwitterConsumerSecret());
        if (accessToken != null) {
            twitter.setOAuthAccessToken(accessToken);
        }
        return twitter;
    }

    /**
     * Null unless both token and secret are stored; the screen name is not needed to call the API.
     */
    private static AccessToken loadAccessToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        String tokenSecret = prefs.getString(KEY_TOKEN_SECRET, null);
        if (token == null || tokenSecret == null) {
            return null;
        }
        return new AccessToken(token, tokenSecret);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Maps the worker thread's boolean to onSuccess or onError, run on the main thread.
     */
    private static void answerOnMainThread(final boolean success, final Callback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        });
    }

    private static void runOnMainThread(Runnable r) {
        // The main looper always exists, so this works from any thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
