/*
 * Lazily created singleton subclass of User that adds setters for its inherited fields, so the SDK
 * can fill in the one user. parseStoreType turns a store name string into a StoreType, and
 * StoreAccountImpl is a concrete StoreAccount built from four values.
 */
package com.obtarel.west.lcd.sdk.internal.user;

import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.user.User;

public class SdkUser extends User {

    private static SdkUser instance;

    private SdkUser() {
        super();
    }
    
    /**
     * Created on the first call; every later call returns the same object.
     */
    public static SdkUser getInstance() {
        if (instance == null) {
            instance = new SdkUser();
        }
        return instance;
    }

    public void setUserId(long id) {
        this.userId = id;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }
    
    public void setStoreAccount(StoreAccount account) {
        storeAccount = account;
    }

    /**
     * The match is exact and case-sensitive, so "google", an unknown name or null all give null.
     */
    public static StoreAccount.StoreType parseStoreType(String store) {
        if ("GOOGLE".equals(store)) {
            return StoreAccount.StoreType.GOOGLE;
        } else if ("AMAZON".equals(store)) {
            return StoreAccount.StoreType.AMAZON;
        } else if ("UNITY_EDITOR".equals(store)) {
            return StoreAccount.StoreType.UNITY_EDITOR;
        } else {
            return null;
        }
    }

    /**
     * Its only constructor sets every inherited account field at once: store type, ID, name and
     * token.
     */
    public static class StoreAccountImpl extends StoreAccount {

        public StoreAccountImpl(StoreType storeType, String accountId, String accountName, String accountToken) {
            this.storeType = storeType;
            this.accountId = accountId;
            this.accountName = accountName;
            this.accountToken = accountToken;
        }
    }

}
