// Stand-in for Google Play Billing's ConsumeResponseListener (billing 3.x API): called members only.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
