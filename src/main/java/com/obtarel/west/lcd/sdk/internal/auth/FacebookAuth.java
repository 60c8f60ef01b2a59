/*
 * Starts Facebook single sign-on by storing an explicit intent for the installed Facebook app on
 * the shared LcdWebViewManager and launching SDKWebViewProxyActivity, which is given only a
 * request code. The result comes back through the FacebookResultHandler registered on that same
 * manager. It is reported to the WebActions.ResponseCallback as a status and a JSON body: 200 with
 * the token, 401 when the user backs out or refuses, and 404 when the app is missing. Other
 * failures go to onError.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.WebActions;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth {

  private static final String TAG = "FacebookAuth";

  private Activity activity;
  private String appId;
  private WebActions.ResponseCallback callback;

  public FacebookAuth(Activity activity, String appId, WebActions.ResponseCallback callback) {
    this.activity = activity;
    this.appId = appId;
    this.callback = callback;
    LcdWebViewManager.getInstance().setActivityResultListener(new FacebookResultHandler());
  }

  public void login() throws JSONException {
    Logger.debug(TAG, "Facebook App Id : " + appId);

    JSONObject responseBody = new JSONObject();

    // Native single sign-on through the installed Facebook app
    Intent intent = new Intent();
    intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
    intent.putExtra("client_id", appId);
    intent.putExtra("requestToken", "fb_native_sso");

    // If nothing installed answers the explicit component, the listener is cleared so a handler
    // from the constructor cannot receive a later result, and the caller gets 404 instead of a
    // launch.
    if (!WebActions.canHandleIntent(activity.getApplicationContext(), intent)) {
      responseBody.put("error", "Facebook App is not installed");
      LcdWebViewManager.getInstance().setActivityResultListener(null);
      callback.onResponse(404, responseBody);
      return;
    }


    // A fresh handler is installed just before the launch so the result of this attempt is routed
    // to this instance.
    LcdWebViewManager.getInstance().setActivityResultListener(new FacebookResultHandler());
    LcdWebViewManager.getInstance().setIntent(intent);

    // The real sign-on intent travels through the manager, not through proxyIntent; only the
    // request code rides along as an extra.
    Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
    proxyIntent.putExtra("requestCode", 1234);
    activity.startActivity(proxyIntent);
  }

  private class FacebookResultHandler implements LcdWebViewManager.ActivityResultListener {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.debug(TAG, "requestCode : " + requestCode);
      Logger.debug(TAG, "resultCode : " + resultCode);

      JSONObject responseBody = new JSONObject();
      // A null data intent is reported as a 401 cancel rather than an error.
      if (data == null) {
        try {
          responseBody.put("error", "Press buck button");
          callback.onResponse(401, responseBody);
        } catch (JSONException e) {
          callback.onError(e);
        }
        return;
      }

      Bundle extras = data.getExtras();
      if (extras == null) {
        callback.onError(new Exception("Extras is null"));
        return;
      }

      // Every extra is logged with the access token masked; Bundle.getString yields null for
      // values that are not strings, so those log as null.
      for (String key : extras.keySet()) {
        String value = extras.getString(key);

        Logger.debug(TAG, key + " : " + ("access_token".equals(key) ? "***" : value));
      }

      // Without a token, an error_code equal to 200 (as text or as a number) counts as a refusal
      // by the user and gives 401. Any other code, or no code at all, goes to onError.
      if (!extras.containsKey("access_token")) {
        if(extras.containsKey("error_code")) {
          // Compared as text, so an error_code stored as the Integer 200 matches as well.
          if("200".equals(String.valueOf(extras.get("error_code")))) {
            try {
              responseBody.put("error", "No Authorized by user");
              callback.onResponse(401, responseBody);
            } catch (JSONException e) {
              callback.onError(e);
            }
          } else {
            callback.onError(new Exception("Not user_denied"));
          }
        } else {
          callback.onError(new Exception("No access token"));
        }
        return;
      }

      String accessToken = extras.getString("access_token");
      try {
        responseBody.put("facebookToken", accessToken);
      } catch (JSONException e) {
        callback.onError(e);
      }
      // On success the body is {"facebookToken": token}.
      callback.onResponse(200, responseBody);
    }
  }
}
