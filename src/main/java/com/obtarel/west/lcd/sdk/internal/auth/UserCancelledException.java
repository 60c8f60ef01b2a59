package com.obtarel.west.lcd.sdk.internal.auth;

/**
 * The user declined a sign-in flow before it started.
 */
public class UserCancelledException extends Exception {
    public UserCancelledException() {
        super("User cancelled");
    }
}
