/*
 * Adapts billing connection errors to the web response callback. Each LCDError becomes a response
 * whose status is the error code and whose body is {"error": message}. onReady does nothing, and
 * the static sendError lets other code report errors in the same shape.
 */
package com.obtarel.west.lcd.sdk.internal.iap;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.web.WebActions;

import org.json.JSONException;
import org.json.JSONObject;

public class WebErrorReporter implements BillingManager.ConnectCallback {
  private WebActions.ResponseCallback callback;

  public WebErrorReporter(WebActions.ResponseCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onReady(BillingManager billing) {

  }

  @Override
  public void onError(LCDError error) {
    reportError(error);
  }

  private void reportError(LCDError error) {
    sendError(error, callback);
  }

  public static void sendError(LCDError error, WebActions.ResponseCallback callback) {
    try {
      JSONObject responseBody = new JSONObject();
      responseBody.put("error", error.getErrorMessage());
      // If building the body fails, the callback gets onError instead of a response.
      callback.onResponse(error.getErrorCode(), responseBody);
    } catch (JSONException e) {
      callback.onError(e);
    }
  }
}
