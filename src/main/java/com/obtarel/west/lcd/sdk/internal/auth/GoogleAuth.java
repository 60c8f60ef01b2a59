/*
 * Lets the user choose a Google account, either through the Google Sign-In client or through the
 * system account picker. Either way the choice is launched via SDKWebViewProxyActivity using the
 * intent stored on the shared LcdWebViewManager. login picks the intent and a request code (100
 * for sign-in, 101 for the picker). If an account has already signed in it starts the proxy at
 * once; otherwise it first shows a dialog that cannot be dismissed, whose buttons either launch or
 * report UserCancelledException. GoogleResultHandler turns the activity result into 200 with the
 * account email, 403 for a cancel, or 505 for a failure.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.log.ErrorReporter;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.WebActions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth {
  private static final String TAG = "GoogleAuth";

  /**
   * Built once when the class is initialised, so the client id is read from Capabilities at that
   * moment; later changes to it do not reach these options.
   */
  private static GoogleSignInOptions signInOptions =
      new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestIdToken(Capabilities.getGoogleClientId())
          .requestEmail()
          .build();

  /**
   * Shared by all instances; each non-picker login replaces it with a client bound to the current
   * activity.
   */
  private static GoogleSignInClient client;

  private Activity activity;
  private WebActions.ResponseCallback callback;
  private boolean useAccountPicker;

  public GoogleAuth(Activity activity, WebActions.ResponseCallback callback) {
    this(activity, callback, false);
  }

  /**
   * A null flag is treated as false, so the picker is used only when true is passed.
   */
  public GoogleAuth(Activity activity, WebActions.ResponseCallback callback,
                    Boolean useAccountPicker) {
    this.activity = activity;
    this.callback = callback;
    if (useAccountPicker != null) {
      this.useAccountPicker = useAccountPicker.booleanValue();
    } else {
      this.useAccountPicker = false;
    }
  }

  public void login() {
    final Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);

    Intent intent;
    if (useAccountPicker) {
      // Offers only accounts of type "com.google"; useAccountPicker is always true in this branch,
      // so the picker always asks for an account.
      intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
          useAccountPicker, null, null, null, null)
          .putExtra("overrideTheme", 1);
      proxyIntent.putExtra("requestCode", 101);
    } else {
      client = GoogleSignIn.getClient(activity, signInOptions);
      intent = client.getSignInIntent();
      proxyIntent.putExtra("requestCode", 100);
    }

    // Stored before either launch path, so the proxy activity started now or later from the dialog
    // uses this intent.
    LcdWebViewManager.getInstance().setIntent(intent);

    // Exist accounts signed in Google Service, this flow can start
    if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
      // The handler is registered right before the launch so this login's result is dispatched to
      // this instance.
      LcdWebViewManager.getInstance().setActivityResultListener(new GoogleResultHandler());
      activity.startActivity(proxyIntent);
      return;
    }

    // No accounts signed in Google Service

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
        R.style.Theme_AppCompat_Light_Dialog_Alert);
    builder.setTitle(activity.getString(R.string.pre_permission_request_dialog_title));
    builder.setMessage(
        activity.getString(R.string.pre_permission_request_dialog_txt_contacts));
    builder.setIcon(SDKWebViewProxyActivity.getAppIcon(activity));
    builder.setNeutralButton(activity.getString(R.string.pre_permission_request_dialog_button_label),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LcdWebViewManager.getInstance().setActivityResultListener(new GoogleResultHandler());
            activity.startActivity(proxyIntent);
          }
        });

    // The positive slot carries the cancel label and ends the flow with UserCancelledException, so
    // no activity is started.
    builder.setPositiveButton(
        activity.getString(R.string.pre_permission_request_dialog_cancel_button_label),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            callback.onError(new UserCancelledException());
          }
        });
    // Because the dialog cannot be cancelled, back presses and outside taps do not close it; only
    // the two buttons end it.
    builder.setCancelable(false);
    builder.show();

  }

  private class GoogleResultHandler implements LcdWebViewManager.ActivityResultListener {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.info(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
      // Request codes 100 and 101 share one handler, which tells the flows apart by
      // useAccountPicker. Any other code is answered as a 403 cancel. JSON failures are sent to
      // ErrorReporter and then to onError.
      try {
        if (requestCode == 100) {
          handleResult(requestCode, resultCode, data);
        } else if (requestCode == 101) {
          handleResult(requestCode, resultCode, data);
        } else {
          JSONObject responseBody = new JSONObject();
          responseBody.put("error", "User cancel for Google Auth");
          callback.onResponse(403, responseBody);
        }
      } catch (JSONException e) {
        ErrorReporter.report("LCDCOMMON", "AUTHERROR", e.getMessage(), e);
        callback.onError(e);
      }
    }

    private void handleResult(int requestCode, int resultCode, Intent data) throws JSONException {
      if (resultCode == Activity.RESULT_OK && data != null) {
        // Parsed even in picker mode, but used only when useAccountPicker is false.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        String email;
        if (useAccountPicker) {
          // In picker mode the chosen account name is read directly from the result intent.
          email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        } else if (result.getSignInAccount() != null) {
          email = result.getSignInAccount().getEmail();
        } else {
          // An unsuccessful sign-in also returns RESULT_OK, with no account in its result.
          callback.onResponse(505, new JSONObject().put("error", "Error occurred retrieving account from Google"));
          return;
        }

        JSONObject responseBody = new JSONObject();
        responseBody.put("googleAccount", email);
        callback.onResponse(200, responseBody);

        // User cancelled
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Logger.debug(TAG, "accountPicker: cancelled");
        JSONObject responseBody = new JSONObject();
        responseBody.put("error", "User cancel for Google Auth");
        callback.onResponse(403, responseBody);

        // Something wrong at Google Service
      } else {
        Logger.debug(TAG, "accountPicker: unknown error: "
            + "requestCode=" + requestCode + " resultCode=" + resultCode);
        JSONObject responseBody = new JSONObject();
        responseBody.put("error", "Error occurred retrieving account from Google");
        callback.onResponse(505, responseBody);
      }

    }
  }
}
