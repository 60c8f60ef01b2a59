package com.obtarel.west.lcd.sdk.internal.errors;

import com.obtarel.west.lcd.sdk.LCDError;

/**
 * The LCDError the SDK hands out, built from a type or from the type string a web page or the
 * service answers with.
 */
public class ApiError extends LCDError {

    private final ErrorType errorType;
    private final int errorCode;
    private final String errorMessage;

    public ApiError(ErrorType errorType, int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * "network" gives NETWORK_ERROR, "cancel" gives USER_CANCEL, any other string LCD_ERROR.
     */
    public ApiError(String type, int errorCode, String errorMessage) {
        this(toErrorType(type), errorCode, errorMessage);
    }

    private static ErrorType toErrorType(String type) {
        if ("network".equals(type)) {
            return ErrorType.NETWORK_ERROR;
        } else if ("cancel".equals(type)) {
            return ErrorType.USER_CANCEL;
        }
        return ErrorType.LCD_ERROR;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "LCDError[" + errorType + ", " + errorCode + ", " + errorMessage + "]";
    }
}
