// Stand-in for Google Play Billing's BillingClient (billing 3.x API), called members only. It plays the Play
// Store for an account that owns nothing and never pays: setup succeeds when the Play Store app
// (com.android.vending) is installed and reports BILLING_UNAVAILABLE otherwise, as the real client does;
// every requested product id is offered as an item; a purchase flow ends USER_CANCELED. Answers go to the
// listeners on the main looper. setPaidForTesting is a hook for TEST CODE ONLY: with it an account pays,
// its purchases (signed with a key made for this process) stay owned until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static boolean paid;
    /** The account's owned in-app purchases by token, shared by every client as the store's are. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static KeyPair signingKey;

    /** TEST HOOK, only test code calls it: starts a fresh account (owning nothing) that pays or not. */
    public static synchronized void setPaidForTesting(boolean paidAccount) {
        paid = paidAccount;
        owned.clear();
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks here; the real build() throws IllegalArgumentException when no listener is set
         * or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            ready = true;
        } catch (PackageManager.NameNotFoundException e) {
            ready = false;
        }
        final BillingResult result = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        // The result always arrives later on the main looper, even though it was decided just
        // above. This stub never calls onBillingServiceDisconnected, which the real client calls
        // when its service connection drops.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                stateListener.onBillingSetupFinished(result);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        synchronized (BillingClient.class) {
            List<Purchase> list = SkuType.INAPP.equals(skuType) ? new ArrayList<>(owned.values()) : new ArrayList<Purchase>();
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        List<SkuDetails> details = null;
        if (ready) {
            details = new ArrayList<>();
            try {
                for (String sku : params.skus) {
                    details.add(new SkuDetails(json("productId", sku, "type", params.skuType)));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        post(result, details, detailsListener, null, null, null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            String sku = params.skuDetails.getSku();
            boolean alreadyOwned = false;
            for (Purchase p : owned.values()) {
                alreadyOwned |= p.getSku().equals(sku);
            }
            if (!ready) {
                result = disconnected();
            } else if (alreadyOwned) {
                result = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (!paid) {
                result = result(BillingResponseCode.USER_CANCELED, "User canceled.");
            } else {
                Purchase purchase = newPurchase(sku);
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                result = result(BillingResponseCode.OK, "");
            }
        }
        post(result, null, null, purchases, null, null);
        return ready ? result(BillingResponseCode.OK, "") : result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result;
        synchronized (BillingClient.class) {
            if (!ready) {
                result = disconnected();
            } else if (owned.remove(params.purchaseToken) != null) {
                result = result(BillingResponseCode.OK, "");
            } else {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            }
        }
        post(result, null, null, null, consumeListener, params.purchaseToken);
    }

    private void post(final BillingResult result, final List<SkuDetails> details, final SkuDetailsResponseListener detailsListener,
            final List<Purchase> purchases, final ConsumeResponseListener consumeListener, final String token) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (detailsListener != null) {
                    detailsListener.onSkuDetailsResponse(result, details);
                } else if (consumeListener != null) {
                    consumeListener.onConsumeResponse(result, token);
                } else if (listener != null) {
                    listener.onPurchasesUpdated(result, purchases);
                }
            }
        });
    }

    private Purchase newPurchase(String sku) {
        String token = UUID.randomUUID().toString();
        String data = json("orderId", "GPA." + token.substring(0, 8), "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "purchaseToken", token, "acknowledged", false);
        try {
            // The key pair is made once per process and its public key is never exposed. A
            // signature check against the app's Play Console public key therefore fails for every
            // purchase made here.
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object... keyValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }
}
