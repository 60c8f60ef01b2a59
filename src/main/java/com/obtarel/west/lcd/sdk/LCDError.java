package com.obtarel.west.lcd.sdk;

/**
 * An error reported by LCDSDK: its kind, a status code and a message.
 */
public abstract class LCDError extends Exception {

    public enum ErrorType {
        /** An error answered by the LCD service or raised inside the SDK. */
        LCD_ERROR,
        /** The service could not be reached. */
        NETWORK_ERROR,
        /** The user cancelled the flow. */
        USER_CANCEL
    }

    protected LCDError(String message) {
        super(message);
    }

    public abstract ErrorType getErrorType();

    public abstract int getErrorCode();

    public abstract String getErrorMessage();
}
