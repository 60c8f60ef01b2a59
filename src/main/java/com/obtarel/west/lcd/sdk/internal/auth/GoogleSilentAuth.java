/*
 * Fetches a Google ID token for a named account without user interaction and hands it to the
 * ResponseCallback. start builds options and a client bound to accountName, and
 * requestSilentSignIn asks for a silent sign-in. handleSignInResult then stores the token and
 * reports it from an AsyncTask as {"token": value} with status statusCode. The options, client and
 * status are static, so they are shared by all instances and rebuilt on every start.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.internal.log.ErrorReporter;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.WebActions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSilentAuth {
  private static final String TAG = "GoogleSilentAuth";

  private static GoogleSignInOptions options;
  private static GoogleSignInClient client;
  /**
   * Never reassigned in this class, so every response carries status 200.
   */
  private static int statusCode = 200;

  private Activity activity;
  private WebActions.ResponseCallback callback;
  private String accountName;
  private String idToken;

  public GoogleSilentAuth(Activity activity, String accountName, WebActions.ResponseCallback callback) {
    this.activity = activity;
    this.callback = callback;
    this.accountName = accountName;
  }

  public void start() {
    options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(Capabilities.getGoogleClientId())
        .requestEmail()
        .setAccountName(accountName)
        .build();

    client = GoogleSignIn.getClient(activity, options);
    requestSilentSignIn();
  }

  private void requestSilentSignIn() {
    // Passing the activity scopes the listener to it; the Tasks API drops activity-scoped
    // listeners when that activity stops, so the result is not delivered if the activity stops
    // first.
    client.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
      @Override
      public void onComplete(Task<GoogleSignInAccount> task) {
        handleSignInResult(task);
      }
    });
  }

  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      // getResult throws ApiException when silent sign-in fails. idToken then keeps its previous
      // value (null on a new instance), and reporting still goes ahead.
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      idToken = account.getIdToken();
    } catch (ApiException e) {
      ErrorReporter.report("LCDCOMMON", "AUTHERROR", e.getMessage(), e);
      e.printStackTrace();
    }

    // The background step only builds a JSON object; onPostExecute runs on the main thread and
    // unpacks {"status":200,"key":"token","value":t} into {"token":t}.
    new AsyncTask<Void, Void, JSONObject>() {
      @Override
      protected JSONObject doInBackground(Void... params) {
        JSONObject response = new JSONObject();

        try {
          String token = idToken;
          Logger.debug(TAG, "token : " + (token != null ? "***" : null));

          response.put("status", statusCode);
          response.put("key", "token");
          // JSONObject.put with a null value removes the key, so a null token leaves "value"
          // absent. getString("value") in onPostExecute then throws, and the caller gets onError
          // instead of a response.
          response.put("value", token);

        } catch (JSONException e) {
          ErrorReporter.report("LCDCOMMON", "AUTHERROR", e.getMessage(), e);
          callback.onError(e);
        }
        return response;
      }

      @Override
      protected void onPostExecute(JSONObject response) {
        // "status" is missing only when building the response failed, and in that case onError has
        // already been called.
        if (response.has("status")) {
          JSONObject result = new JSONObject();
          try {
            result.put(response.getString("key"), response.getString("value"));
            callback.onResponse(response.getInt("status"), result);
          } catch (JSONException e) {
            ErrorReporter.report("LCDCOMMON", "AUTHERROR", e.getMessage(), e);
            callback.onError(e);
          }
        }
      }
    }.execute();

  }
}
