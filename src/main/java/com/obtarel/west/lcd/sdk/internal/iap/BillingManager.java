/*
 * Wraps the internal billing helper of the same name in a connect-then-use lifecycle for in-app
 * (non-subscription) products. connect sets up the helper and loads SkuDetails for the given SKUs
 * into a static map; only after both succeed does it hand an instance to ConnectCallback.onReady.
 * queryInventory, getPurchasesJson and consumePurchase read owned purchases through that instance.
 * launchPurchaseFlow fetches details again before starting the store flow. Failures reach
 * callbacks as ApiError with a type (LCD_ERROR or USER_CANCEL) and a numeric code, and dispose
 * disconnects the helper.
 */
package com.obtarel.west.lcd.sdk.internal.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.errors.ApiError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingException;
import com.obtarel.west.lcd.sdk.internal.billing.InventoryCache;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

  private static final String TAG = "BillingManager";
  private com.obtarel.west.lcd.sdk.internal.billing.BillingManager helper;
  private Activity activity;

  /**
   * Static and replaced on every successful connect, so all instances share the details from the
   * most recent connect; queryInventory passes it to each cache.
   */
  private static Map<String, SkuDetails> skuDetailsMap;

  public interface PurchaseCallback extends ErrorCallback {
    void onPurchased(String iapPurchase);
  }

  public interface ConsumeCallback extends ErrorCallback {
    void onConsumed();
  }

  public interface ConnectCallback extends ErrorCallback {
    void onReady(BillingManager billing);
  }

  public interface ErrorCallback {
    void onError(LCDError error);
  }

  /**
   * The instance is created only inside the nested callbacks, so callers get it solely through
   * onReady after setup and the SKU detail query both return OK.
   */
  public static void connect(final Activity activity, List<String> skus,
      final ConnectCallback callback) {
    final com.obtarel.west.lcd.sdk.internal.billing.BillingManager billing = new com.obtarel.west.lcd.sdk.internal.billing.BillingManager(
        activity);
    billing.connect(new com.obtarel.west.lcd.sdk.internal.billing.BillingManager.SetupCallback() {
      @Override
      public void onSetupFinished(BillingResult billingResult) {
        Logger.debug(TAG, "Setup finished.");

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          Logger.error(TAG, "Problem setting up in-app billing: " + billingResult);
          callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
              billingResult.getResponseCode(), billingResult.getDebugMessage()));
          return;
        }

        Logger.debug(TAG, "Setup successful.");

        // A false return means the query could not be started, which is reported as 409. A query
        // that starts and then fails reports the store's response code instead.
        if (!billing.querySkuDetails(skus, BillingClient.SkuType.INAPP,
            new com.obtarel.west.lcd.sdk.internal.billing.BillingManager.SkuDetailsCallback() {
              @Override
              public void onSkuDetailsReceived(BillingResult result,
                  Map<String, SkuDetails> skuDetails) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                  Logger.error(TAG, "fetchSkuDetails error: " + result.getDebugMessage());
                  callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
                      result.getResponseCode(), result.getDebugMessage()));
                  return;
                }

                skuDetailsMap = skuDetails;
                callback.onReady(new BillingManager(activity, billing));
              }
            })) {
          callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
              409,
              "Failed to fetchSkuDetails"));
        }

      }
    });
  }

  private BillingManager(Activity activity,
      com.obtarel.west.lcd.sdk.internal.billing.BillingManager helper) {
    this.activity = activity;
    this.helper = helper;
  }

  public InventoryCache queryInventory(List<String> skus) throws BillingException {
    Logger.debug(TAG, "Start getInventory()");

    List<Purchase> purchasesList = helper
        .queryPurchases(false);

    InventoryCache cache = new InventoryCache();
    for (int i = 0; i < purchasesList.size(); ++i) {
      Purchase p = purchasesList.get(i);
      // Only PURCHASED entries enter the cache, so pending purchases are invisible to
      // getPurchasesJson and consumePurchase.
      if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        cache.putPurchase(p);
      }
    }
    cache.putSkuDetails(skuDetailsMap);

    Logger.debug(TAG, "getInventory() successful.");
    return cache;
  }

  public JSONObject getPurchasesJson(List<String> skus) throws BillingException, JSONException {
    InventoryCache inventory = queryInventory(skus);

    JSONObject purchasesJson = new JSONObject();
    // Builds a map from each owned SKU to a JSON string, e.g.
    // {"sku1":"{\"data\":\"...\",\"signature\":\"...\"}"}. SKUs not owned are left out, so an
    // empty list or no purchases gives {}.
    for (int i = 0; i < skus.size(); ++i) {
      Purchase purchase = inventory.getPurchase(skus.get(i));
      if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
        continue;
      }

      JSONObject json = new JSONObject();
      json.put("data", purchase.getOriginalJson());
      json.put("signature", purchase.getSignature());

      purchasesJson.put(purchase.getSku(), json.toString());
    }

    return purchasesJson;
  }

  public void consumePurchase(String sku, final ConsumeCallback callback) throws BillingException {

    List<String> skus = new ArrayList<>();
    skus.add(sku);
    InventoryCache cache = queryInventory(skus);
    Purchase p = cache.getPurchase(sku);
    // Ownership is checked against current purchases first; a SKU that is not owned gets a 500
    // error and no consume request is made.
    if (p == null || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      Logger.error(TAG, "No purchase.");
      callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
          500, sku + " was not purchased."));
      return;
    }
    // false means consumption could not be started (500). Otherwise the listener reports OK as
    // onConsumed, USER_CANCELED with type USER_CANCEL, and any other code as LCD_ERROR carrying
    // the store's code.
    if (!helper.consumePurchase(p.getPurchaseToken(),
        new ConsumeResponseListener() {
          @Override
          public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              Logger.debug(TAG, "Successfully consumed.");
              callback.onConsumed();
            } else {
              Logger.error(TAG, "consume error: " + billingResult.getDebugMessage());
              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                callback.onError(new ApiError(LCDError.ErrorType.USER_CANCEL,
                    billingResult.getResponseCode(), billingResult.getDebugMessage()));
              } else {
                callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
                    billingResult.getResponseCode(), billingResult.getDebugMessage()));
              }
            }

          }
        })) {
      Logger.error(TAG, "consumeAsync failed.");
      callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR, 500,
          "Preparation for consumption failed"));
    }
  }

  public void launchPurchaseFlow(final String sku, final PurchaseCallback callback) {
    List<String> skus = new ArrayList<>();
    skus.add(sku);
    // Details are fetched fresh for the single SKU instead of being read from skuDetailsMap.
    if (!helper.querySkuDetails(skus, BillingClient.SkuType.INAPP,
        new com.obtarel.west.lcd.sdk.internal.billing.BillingManager.SkuDetailsCallback() {
          @Override
          public void onSkuDetailsReceived(BillingResult result,
              Map<String, SkuDetails> skuDetails) {
            SkuDetails item = null;
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              Logger.error(TAG, "fetchSkuDetails error: " + result.getDebugMessage());
            } else {
              item = skuDetails.get(sku);
            }

            // With an OK query that lacks the SKU, the code is 500; with a failed query it is the
            // store's own response code.
            if (item == null) {
              Logger.error(TAG, "There is no skuDetails data.");
              callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
                  result.getResponseCode() == BillingClient.BillingResponseCode.OK ? 500 : result.getResponseCode(),
                  "There is no skuDetails data."));
              return;
            }

            // プロダクト指定にて直接決済画面へ
            if (!helper.launchPurchaseFlow(activity, item, new PurchaseFinishedCallback(callback))) {
              // 409 means the flow could not be started; outcomes of a started flow arrive in
              // PurchaseFinishedCallback instead.
              callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
                  409,
                  "Failed to begin launching purchase flow"));
            }

          }
        })) {
      callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR, 409,
          "Failed to begin launching purchase flow"));
    }
  }

  /**
   * Once helper is null, later calls skip disconnect.
   */
  public void dispose() {
    if (helper != null) {
      helper.disconnect();
    }
    helper = null;
  }

  /**
   * Maps the end of a purchase flow to the PurchaseCallback.
   */
  public class PurchaseFinishedCallback implements
      com.obtarel.west.lcd.sdk.internal.billing.BillingManager.PurchaseUpdateListener {
    private PurchaseCallback callback;

    public PurchaseFinishedCallback(PurchaseCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onPurchaseResult(BillingResult result, List<Purchase> info) {
      Logger.debug(TAG, "PurchaseFinishedCallback#onIabPurchaseFinished");

      // Cancel is checked before anything else, so a cancel gives -1005 even with no purchases. A
      // non-OK result with an empty list then gives 500 "No purchase data." rather than the
      // store's code.
      if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        callback.onError(new ApiError(LCDError.ErrorType.USER_CANCEL,
            -1005, "User canceled."));
        return;
      } else if (info == null || info.size() == 0) {
        callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR, 500,
            "No purchase data."));
        return;
      } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
            result.getResponseCode(), result.getDebugMessage()));
        return;
      }

      // Any PENDING purchase gives 506 and any UNSPECIFIED_STATE gives 500. The first purchase is
      // reported only when none of them is in either state.
      for (Purchase p : info) {
        if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
          callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR,
              506, "Purchase is not complete for Pending Transaction."));
          return;
        } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
          callback.onError(new ApiError(LCDError.ErrorType.LCD_ERROR, 500,
              "Purchase is unspecified."));
          return;
        }
      }

      // Only the first purchase is serialised, as the string {"data": originalJson, "signature":
      // signature}.
      try {
        JSONObject json = new JSONObject();
        json.put("data", info.get(0).getOriginalJson());
        json.put("signature", info.get(0).getSignature());
        callback.onPurchased(json.toString());
      } catch (JSONException e) {
        callback.onError(new ApiError(LCDError.ErrorType.USER_CANCEL,
            500, e.getMessage()));
      }
    }
  }
}
