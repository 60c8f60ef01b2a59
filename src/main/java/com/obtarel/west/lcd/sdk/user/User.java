/*
 * Holds a user's profile fields (id, location, developer flag, store account) and runs account
 * operations for that user. Linking, loading and the invitation UI open an SDK WebView. Invitation
 * content, delink, undelink and delete are sent as GET requests through WebRequest. Each operation
 * wraps the caller's callback in a private WebViewCallback listener that turns the JSON result
 * into typed values or an LCDError, reporting -1 ids and null fields on failure. Delink, undelink
 * and delete build their paths from userId and the store account's user id, and on success hand
 * the response to Credentials.update.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.errors.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequest;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class must be used to handle user data
 */
public class User {

    private static final String logTag = "User";

    /**
     * The constructor sets no fields, so they hold Java defaults (0, null, false) until code with
     * protected access fills them.
     */
    protected long userId;
    protected String country;
    protected String region;
    protected String city;
    protected boolean developer;
    /**
     * May be null; the delink, undelink and delete paths then contain the text "null" in place of
     * a store user id.
     */
    protected StoreAccount storeAccount;

    protected User() {
    }

    /**
     * get user id
     *
     * @return user id
     */
    public long getUserId() {
        return userId;
    }

    /**
     * get user country
     *
     * @return country name
     */
    public String getCountry() {
        return country;
    }

    /**
     * get user region
     *
     * @return region name
     */
    public String getRegion() {
        return region;
    }

    /**
     * get user city
     *
     * @return city name
     */
    public String getCity() {
        return city;
    }

    /**
     * get flag if current user is developer
     *
     * @return true if the user is a developer
     */
    public boolean isDeveloper() {
        return developer;
    }

    /**
     * get user's store account information
     *
     * @return StoreAccount instance
     */
    public StoreAccount getStoreAccount() {
        return storeAccount;
    }


    /**
     * Callback for linking user account
     */
    public interface LinkAccountCallback {
        /**
         * this function is called when linking account is completed
         *
         * @param error result of link account
         */
        void onComplete(LCDError error);
    }

    /**
     * Link the LCD user with the current social account.
     */
    public void linkAccount(Activity activity, final LinkAccountCallback callback) {
        // Invalid input is thrown synchronously as InvalidParameterException before any WebView
        // opens, rather than being reported through the callback.
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        // open WebView
        LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.LINK_ACCOUNT, null, new LinkAccountListener(callback));
    }

    /**
     * LinkAccount WebView listener
     */
    private class LinkAccountListener implements LcdWebViewManager.WebViewCallback {

        /**
         * May be null; both handlers then return without doing anything.
         */
        private LinkAccountCallback callback;

        LinkAccountListener(LinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject data) {
            if (callback == null) return;
            // No data from the WebView is passed on; a null error alone signals that linking
            // succeeded.
            callback.onComplete(null);
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback == null) return;
            callback.onComplete(error);
        }
    }

    /**
     * A callback for loading account
     */
    public interface LoadAccountCallback {
        /**
         * loading account callback
         *
         * @param newUserId new user id
         * @param oldUserId old user id
         * @param error     result of loading account
         */
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * Load the LCD user with the current signed-in user account.
     */
    public void loadAccount(Activity activity, final LoadAccountCallback callback) {
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        // open WebView
        LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.LOAD_ACCOUNT, null, new LoadAccountListener(callback));
    }

    /**
     * LoadAccount WebView listener
     */
    private class LoadAccountListener implements LcdWebViewManager.WebViewCallback {

        private LoadAccountCallback callback;

        LoadAccountListener(LoadAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject data) {
            if (callback == null) return;

            try {
                // Both keys are required; if either one is missing, the catch reports error code
                // 500 with both ids set to -1.
                long newUserId = data.getLong("newUserId");
                long oldUserId = data.getLong("oldUserId");
                callback.onComplete(newUserId, oldUserId, null);
            } catch (JSONException e) {
                LCDError err = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                callback.onComplete(-1, -1, err);
            }
        }

        @Override
        public void onFailure(LCDError lcdError) {
            if (callback == null) return;
            callback.onComplete(-1, -1, lcdError);
        }
    }

    /**
     * A callback for open invitation source
     */
    public interface OpenInvitationSourceCallback {
        /**
         * Complete callback
         *
         * @param error         error info (if error is null then success)
         * @param url           url
         * @param message       message
         * @param subject       subject (for email)
         * @param facebookAppId facebookAppId (for facebook)
         * @param name          name
         * @param caption       caption
         * @param picture       picture
         */
        void onComplete(LCDError error, String url, String message, String subject,
                        String facebookAppId, String name,
                        String caption, String picture);
    }

    /**
     * Open invitation source
     *
     * @param source "FACEBOOK", "LINE", "EMAIL", "SMS", "UNKNOWN"
     */
    public void openInvitationSource(Activity activity, String source, final OpenInvitationSourceCallback callback) {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("source", source);
        } catch (JSONException e) {
            // This path calls the callback without a null check, so a non-null callback is needed
            // here.
            callback.onComplete(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()), null, null, null, null, null, null, null);
            return;
        }

        // Sends the source with a GET to "/invitation/". The listener parses the invitation fields
        // from the response.
        WebRequest.execute(activity, WebRequest.HttpMethod.GET, "/invitation/", params, null,
                new OpenInvitationSourceListener(callback));
    }

    /**
     * A listener for OpenInvitationSource
     */
    private class OpenInvitationSourceListener implements LcdWebViewManager.WebViewCallback {

        private OpenInvitationSourceCallback callback;

        OpenInvitationSourceListener(OpenInvitationSourceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject data) {

            if (callback == null) {
                return;
            }

            try {
                // All seven keys are required, even those a given source does not use, such as
                // subject for SMS. Any missing key makes the catch report one error with every
                // field null.
                String url = data.getString("url");
                String message = data.getString("message");
                String subject = data.getString("subject");
                String facebookAppId = data.getString("facebookAppId");
                String name = data.getString("name");
                String caption = data.getString("caption");
                String picture = data.getString("picture");

                callback.onComplete(null, url, message, subject, facebookAppId, name, caption, picture);
            } catch (JSONException e) {
                LCDError err = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                callback.onComplete(err, null, null, null, null, null, null, null);
            }

        }

        @Override
        public void onFailure(LCDError e) {
            if (callback == null) {
                return;
            }
            // Server or transport errors are passed through unchanged, with every content field
            // null.
            callback.onComplete(e, null, null, null, null, null, null, null);
        }
    }




    /**
     * A callback for open invitation UI
     */
    public interface OpenInvitationUICallback {
        /**
         * Complete callback
         *
         * @param e Error object
         */
        void onComplete(LCDError e);
    }

    /**
     * Open invitation UI.
     */
    public void openInvitationUI(Activity activity, final OpenInvitationUICallback callback) {
        // open WebView
        LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.INVITATION, null, new OpenInvitationUIListener(activity, callback));
    }

    /**
     * A class listener for OpenInvitationUI
     */
    private class OpenInvitationUIListener implements LcdWebViewManager.WebViewCallback {

        Activity activity;
        /**
         * Guards the session refresh so that at most one refresh and one retry happen per
         * listener.
         */
        boolean sessionUpdated = false;
        OpenInvitationUICallback callback;

        OpenInvitationUIListener(Activity activity, OpenInvitationUICallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject data) {
            // Unlike the other listeners, this one calls the callback without a null check.
            callback.onComplete(null);
        }

        @Override
        public void onFailure(LCDError lcdError) {
            // Logged on every failure, including the final one after a retry.
            Logger.warn(logTag, "Can't get content, and try to update session!");

            // Example: the first load fails, the session refreshes with UPDATE, and the WebView
            // reloads. If the load fails again, the else branch reports that second error.
            if (!sessionUpdated) {
                sessionUpdated = true;

                // Session is invalid, and try to update session
                Credentials.requestSession(activity, Credentials.LifecycleEvent.UPDATE, new LcdWebViewManager.WebViewCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // try open invitation UI again
                        LcdWebViewManager.getInstance().loadWebView(activity, LcdWebViewManager.WebViewAction.INVITATION, null, OpenInvitationUIListener.this);
                    }

                    @Override
                    public void onFailure(LCDError lcdError) {
                        // return error
                        callback.onComplete(lcdError);
                    }
                });
            } else {
                callback.onComplete(lcdError);
            }

        }
    }


    /**
     * Open invitation user experience in external application.
     */
    public void openExternalInvitationUI(final Activity activity, final String source,
            final OpenInvitationUICallback callback) {

        // Two stages: fetch the invitation content from the server, then pick an intent by the
        // exact, case-sensitive source string.
        this.openInvitationSource(activity, source, new OpenInvitationSourceCallback() {
            @Override
            public void onComplete(LCDError error, String url, String message, String subject,
                    String facebookAppId, String name, String caption, String picture) {

                // A content-fetch error ends the flow before any app is launched.
                if (error != null) {
                    callback.onComplete(error);
                    return;
                }

                Intent intent = new Intent();
                // Switching on a String throws NullPointerException for a null source. Any
                // unmatched value, "UNKNOWN" included, falls to the clipboard branch.
                switch (source) {
                    case "SMS":
                        // The SMS intent carries only the message text, as "sms_body", with the
                        // MMS/SMS MIME type.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("sms_body", message);
                        intent.setType("vnd.android-dir/mms-sms");

                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // The format call yields "Cannot open  SMS application", with two
                            // spaces before SMS because the inserted text carries its own spaces.
                            callback.onComplete(createError(String.format("Cannot open %sapplication", " SMS ")));
                            return;
                        }
                        break;
                    case "EMAIL":
                        // Uses a separate intent, shown through a chooser titled "Send mail", so
                        // the user picks the mail app. Subject and message come from the server
                        // response.
                        final Intent email = new Intent(android.content.Intent.ACTION_SEND);
                        email.setType("message/rfc822");
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        email.putExtra(android.content.Intent.EXTRA_TEXT, message);

                        try {
                            activity.startActivity(Intent.createChooser(email, "Send mail"));
                        } catch (ActivityNotFoundException e) {
                            callback.onComplete(createError(String.format("Cannot open %sapplication", " Email ")));
                            return;
                        }
                        break;
                    case "LINE":
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("line://msg/text/" + message));

                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // With an empty argument the format yields "Cannot open application".
                            callback.onComplete(createError(String.format("Cannot open %sapplication", "")));
                            return;
                        }
                        break;
                    case "FACEBOOK":
                        String packagePlatformActivity =
                                "com.facebook.platform.common.activity.PlatformActivity";
                        String packageFacebookMessenger = "com.facebook.orca";

                        // Targets the Messenger package and platform activity class explicitly, so
                        // only that app can handle the intent.
                        intent.setClassName(packageFacebookMessenger, packagePlatformActivity);
                        // The protocol version number is passed exactly as written.
                        intent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 20141107);

                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", null);
                        bundle.putString("app_name", null);
                        intent.putExtra("com.facebook.platform.protocol.BRIDGE_ARGS", bundle);

                        intent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION",
                                        "com.facebook.platform.action.request.MESSAGE_DIALOG");
                        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", facebookAppId);

                        // Maps invitation fields to message-dialog arguments: url to LINK, caption
                        // to TITLE, picture to IMAGE and message to DESCRIPTION.
                        Bundle methodArgs = new Bundle();
                        methodArgs.putString("LINK", url);
                        methodArgs.putString("TITLE", caption);
                        methodArgs.putString("IMAGE", picture);
                        methodArgs.putString("DESCRIPTION", message);
                        methodArgs.putBoolean("DATA_FAILURES_FATAL", false);

                        intent.putExtra("com.facebook.platform.protocol.METHOD_ARGS", methodArgs);

                        try {
                            // The result of this launch is delivered to the activity's
                            // onActivityResult, not to this callback.
                            activity.startActivityForResult(intent, 10310);
                        } catch (ActivityNotFoundException e) {
                            callback.onComplete(
                                    createError(String.format("Cannot open %sapplication", "")));
                            return;
                        }
                        break;
                    default:
                        // Copy the message to the clipboard for other sources
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                                Activity.CLIPBOARD_SERVICE);
                        // Only the message is copied; url and the other fields are dropped.
                        clipboard.setText(message);
                        break;
                }
                // Reached by every branch that did not return early. Success means an app was
                // launched or text was copied, not that an invitation was sent.
                callback.onComplete(null);
            }
        });
    }

    /**
     * create an error object
     *
     * @param message error message
     * @return an error instance with message specified
     */
    private LCDError createError(String message) {
        // Code -1 marks errors raised locally here, separate from the 500 used for
        // response-parsing failures.
        return new ApiError(LCDError.ErrorType.LCD_ERROR, -1, message);
    }

    /**
     * A callback for open DelinkAccount function
     */
    public interface DelinkAccountCallback {
        /**
         * complete callback
         *
         * @param newUserId new user id
         * @param oldUserId old user id
         * @param error error info (if error is null then success)
         */
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * Delink the LCD user's account about the current social account.
     */
    public void delinkAccount(Activity activity, DelinkAccountCallback callback) {
        // With no store account the path gets the text "null"; for example, userId 42 gives
        // "/user/delink/42/null".
        String storeUserId = null;
        if (storeAccount != null) {
            storeUserId = storeAccount.getStoreUserId();
        }
        String url = "/user/delink/" + userId + "/" + storeUserId;
        WebRequest.execute(activity, WebRequest.HttpMethod.GET, url, null, null,
                            new DelinkAccountListener(callback));
    }


    /**
     * A class listener for DelinkAccount
     */
    private class DelinkAccountListener implements LcdWebViewManager.WebViewCallback {

        private DelinkAccountCallback callback;

        DelinkAccountListener(DelinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject data) {
            if (callback != null) {
                // Each id stays -1 when its key is absent or cannot be read as a long.
                long newUserId = -1;
                if (data.has("newUserId")) {
                    try {
                        newUserId = data.getLong("newUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                long oldUserId = -1;
                if (data.has("oldUserId")) {
                    try {
                        oldUserId = data.getLong("oldUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Success is reported before the credentials are updated below.
                callback.onComplete(newUserId, oldUserId, null);
            }

            // update current credentials
            try {
                // Runs even when the callback is null. A failure here is only printed, because the
                // caller has already been told of success.
                Credentials.update(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(LCDError e) {
            if (callback != null) {
                // Failures report -1 for both ids along with the error.
                callback.onComplete(-1, -1, e);
            }
        }
    }


    /**
     * Undo Delink the LCD user's account about the current social account.
     */
    public void unDelinkAccount(Activity activity, DelinkAccountCallback callback) {
        String storeUserId = null;
        if (storeAccount != null) {
            storeUserId = storeAccount.getStoreUserId();
        }
        // Reuses DelinkAccountListener, so responses are parsed and credentials updated exactly as
        // for a delink.
        String url = "/user/undelink/" + userId + "/" + storeUserId;
        WebRequest.execute(activity, WebRequest.HttpMethod.GET, url, null, null,
                            new DelinkAccountListener(callback));
    }



    /**
     * A callback for open DeleteAccount function
     */
    public interface DeleteAccountCallback {
        /**
         * complete callback
         *
         * @param newUserId new user id
         * @param oldUserId old user id
         * @param error error info (if error is null then success)
         */
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * Delete the LCD user's account about the current social account.
     */
    public void deleteAccount(Activity activity, DeleteAccountCallback callback) {
        String storeUserId = null;
        if (storeAccount != null) {
            storeUserId = storeAccount.getStoreUserId();
        }
        String url = "/user/delete/" + userId + "/" + storeUserId;
        try {
            JSONObject params = new JSONObject();
            // With no store account the value is null; org.json's put then removes the key rather
            // than storing null.
            params.put("storeType", storeAccount == null ? null : storeAccount.getStoreType());
            // The request asks for a restorable deletion and sends the store type (if the user has a
            // store account) alongside the ids in the path.
            params.put("isRestorable", true);

            WebRequest.execute(activity, WebRequest.HttpMethod.GET, url, params, null,
                                new DeleteAccountListener(callback));
        } catch (JSONException e) {
            Logger.error(logTag, e.getMessage());
            // The callback is used here without a null check, so it must be non-null on this path.
            callback.onComplete(-1, -1, new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
        }

    }


    /**
     * A class listener for DeleteAccount
     */
    private class DeleteAccountListener implements LcdWebViewManager.WebViewCallback {

        private DeleteAccountCallback callback;

        DeleteAccountListener(DeleteAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject data) {
            if (callback != null) {
                // Same parsing as the delink listener: a missing or unreadable id stays -1.
                long newUserId = -1;
                if (data.has("newUserId")) {
                    try {
                        newUserId = data.getLong("newUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                long oldUserId = -1;
                if (data.has("oldUserId")) {
                    try {
                        oldUserId = data.getLong("oldUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                callback.onComplete(newUserId, oldUserId, null);
            }

            // update current credentials
            try {
                // Updates the credentials after notifying the caller; a JSONException here is only
                // printed.
                Credentials.update(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(LCDError e) {
            if (callback != null) {
                // Failures report -1 for both ids along with the error.
                callback.onComplete(-1, -1, e);
            }
        }
    }

}
