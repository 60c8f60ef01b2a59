/*
 * Wraps one Google Play BillingClient and routes its calls and results for the SDK. The caller
 * runs connect first and gets the setup result through a callback. Purchases are queried
 * synchronously, SKU details and consumption run asynchronously and report to callbacks, and a
 * purchase flow is launched with a listener. The listener is stored in one field until this class,
 * as the client's PurchasesUpdatedListener, hands it the update. That field doubles as the lock
 * that allows only one purchase flow at a time. disconnect ends the connection and drops the
 * client.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface PurchaseUpdateListener {
        void onPurchaseResult(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface SetupCallback {
        void onSetupFinished(BillingResult result);
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsReceived(BillingResult result, Map<String, SkuDetails> skuDetails);
    }

    /**
     * Built once in the constructor and set to null by disconnect, so no other method may run
     * after disconnect.
     */
    private BillingClient billingClient;
    /**
     * Non-null exactly while a purchase flow awaits its result; isPurchaseFlowInProgress reads it
     * as the busy flag.
     */
    private PurchaseUpdateListener purchaseListener;

    /**
     * Registers this object as the purchase listener, so every purchase update from the client
     * lands in onPurchasesUpdated.
     */
    public BillingManager(Activity activity) {
        this.billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * The callback gets the setup result once setup finishes. A later service disconnect is only
     * logged: the callback is not called again and nothing reconnects.
     */
    public void connect(final SetupCallback callback) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override public void onBillingServiceDisconnected() {
                Logger.debug(TAG, "Google Play Billing Service has been disconnected");
            }

            @Override public void onBillingSetupFinished(BillingResult billingResult) {
                callback.onSetupFinished(billingResult);
            }

        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Logger.debug(TAG, "PurchaseUpdate received: " + result.getResponseCode());

        // With no pending flow, the update is logged and dropped.
        if(purchaseListener == null) {
            Logger.debug(TAG, "There is no purchase update listener set");

        } else {
            purchaseListener.onPurchaseResult(result, purchases);
            // Clearing after delivery ends the flow, so launchPurchaseFlow accepts the next one;
            // any further update for the same flow is dropped.
            purchaseListener = null;
        }
    }

    /**
     * Collects every in-app purchase and, when checkSubscriptions is set, only the subscriptions
     * not yet acknowledged. A non-OK response code does not throw: it is logged and its purchase
     * list is still added. Only an exception thrown during the queries becomes a BillingException.
     */
    public List<Purchase> queryPurchases(boolean checkSubscriptions) throws BillingException {
        List<Purchase> ownedItems = new ArrayList<>();
        BillingResult errorResult = null;

        try {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.error(TAG, "queryPurchases for inapp items failed"
                        + result.getBillingResult().getDebugMessage());
                // Remembered so that the exception built in the catch block carries the failing
                // result.
                errorResult = result.getBillingResult();
            }
            ownedItems.addAll(result.getPurchasesList());

            if (checkSubscriptions) {
                result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.error(TAG, "queryPurchases for subs items failed"
                            + result.getBillingResult().getDebugMessage());
                    // A subscription failure replaces any in-app failure recorded above.
                    errorResult = result.getBillingResult();
                }
                // Acknowledged subscriptions are left out: of three owned subscriptions with one
                // unacknowledged, only that one is returned.
                List<Purchase> unacknowledgedSubs = new ArrayList<>();
                for (Purchase p : result.getPurchasesList()) {
                    if (!p.isAcknowledged()) {
                        unacknowledgedSubs.add(p);
                    }
                }
                ownedItems.addAll(unacknowledgedSubs);
            }
        } catch (Throwable t) {
            Logger.errorWithThrowable(TAG, "queryPurchase failed", t);
            throw new BillingException(errorResult, t);
        }

        return ownedItems;
    }

    /**
     * Always requests in-app SKUs. Returns false only when submitting the request throws; true
     * means the answer will reach the callback later.
     */
    public boolean querySkuDetails(List<String> productIds, String productType, final SkuDetailsCallback callback) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds).setType(BillingClient.SkuType.INAPP).build();

        try {
            billingClient.querySkuDetailsAsync(params, createSkuDetailsListener(callback));
        } catch (Throwable t) {
            Logger.errorWithThrowable(TAG, "querySkuDetailsAsync failed", t);
            return false;
        }
        return true;
    }

    /**
     * Returns false when another flow is pending or the launch throws. The listener is stored
     * before launching so that the update arriving in onPurchasesUpdated finds it.
     */
    public boolean launchPurchaseFlow(Activity activity, SkuDetails skuDetails, PurchaseUpdateListener callback) {
        if (isPurchaseFlowInProgress()) {
            return false;
        }
        this.purchaseListener = callback;

        try {
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            billingClient.launchBillingFlow(activity, flowParams.build());
        } catch (Throwable t) {
            Logger.errorWithThrowable(TAG, "launchPurchaseFlow failed", t);
            return false;
        }
        return true;
    }

    private boolean isPurchaseFlowInProgress() {
        if (this.purchaseListener != null) {
            Logger.debug(TAG, "Another purchase flow is in progress.");
        }
        return this.purchaseListener != null;
    }

    /**
     * The callback always fires, whatever the response code, with a map from SKU ID to details; a
     * null list gives an empty map, and for a repeated SKU the last entry wins.
     */
    private SkuDetailsResponseListener createSkuDetailsListener(final SkuDetailsCallback callback) {
        return new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                Logger.debug(TAG, "onQuerySkuDetailsFinished retult: " + skuDetailsList);
                Map<String, SkuDetails> sdetails = new HashMap<>();
                if(skuDetailsList != null) {
                    for (SkuDetails sd : skuDetailsList) {
                        sdetails.put(sd.getSku(), sd);
                    }
                }
                callback.onSkuDetailsReceived(billingResult, sdetails);
            }
        };
    }

    /**
     * Returns false only when submitting throws; the consume outcome goes to the callback.
     */
    public boolean consumePurchase(String purchaseToken, ConsumeResponseListener callback) {
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken);

        try {
            billingClient.consumeAsync(consumeParams.build(), callback);
        } catch (Throwable t) {
            Logger.errorWithThrowable(TAG, "consumeAsync failed", t);
            return false;
        }
        return true;
    }

    /**
     * endConnection is called only on a ready client, but the field is cleared either way.
     */
    public void disconnect() {
        if (billingClient.isReady()) {
            billingClient.endConnection();
            Logger.error(TAG, "IAB billing client has been disconnected.");
        }
        this.billingClient = null;
    }

}
