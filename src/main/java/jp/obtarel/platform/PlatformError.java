/*
 * Carries an error's code and description for callback results, built from an LCDError, from a
 * message, or from both values; the setters return this so that changes can be chained.
 */
package jp.obtarel.platform;

import com.obtarel.west.lcd.sdk.LCDError;

/**
 * The class representing resulting error of callback function.
 */
public class PlatformError
{
    /**
     * initialize with LCDError error
     */
    public PlatformError(LCDError error) {
        lcdError = error;
        this.description = error.getErrorMessage();
        this.code = error.getErrorCode();
    }

    /**
     * initialize with error message
     */
    public PlatformError(String description) {
        // The code keeps its default of 0 here.
        this.description = description;
    }

    public PlatformError(int code, String description) {
        this.description = description;
        this.code = code;
    }

    /**
     * Set only by the LCDError constructor and never read by this class.
     */
    private LCDError lcdError;
    private String description;
    private int code;

    public int getCode() {
        return this.code;
    }

    public PlatformError setCode(int code) {
        this.code = code;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public PlatformError setDescription(String description) {
        this.description = description;
        return this;
    }
}
