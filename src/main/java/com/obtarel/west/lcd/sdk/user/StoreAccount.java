package com.obtarel.west.lcd.sdk.user;

/**
 * The store account the LCD user plays with: which store, and the user's id, name and token there.
 */
public abstract class StoreAccount {

    public enum StoreType {
        GOOGLE,
        AMAZON,
        UNITY_EDITOR
    }

    protected StoreType storeType;
    protected String accountId;
    protected String accountName;
    protected String accountToken;

    public StoreType getStoreType() {
        return storeType;
    }

    /**
     * @return the user's id in the store
     */
    public String getStoreUserId() {
        return accountId;
    }
}
