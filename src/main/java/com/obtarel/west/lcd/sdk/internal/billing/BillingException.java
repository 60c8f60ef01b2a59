/*
 * Wraps a failed Google Play Billing call as a checked exception that keeps the BillingResult and
 * uses its debug message as the exception message.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import com.android.billingclient.api.BillingResult;

public class BillingException extends Exception {

    BillingResult result;

    public BillingException(BillingResult result, Throwable cause) {
        super(result.getDebugMessage(), cause);
        this.result = result;
    }

    public BillingResult getBillingResult() {
        return this.result;
    }

}
