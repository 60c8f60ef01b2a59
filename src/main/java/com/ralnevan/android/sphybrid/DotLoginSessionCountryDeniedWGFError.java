package com.ralnevan.android.sphybrid;

/**
 * The game server refused the session because the player's country is not served.
 * DotLoginSession shows the country-denied alert for it instead of the login error alert.
 */
public class DotLoginSessionCountryDeniedWGFError extends WGFError {

    public DotLoginSessionCountryDeniedWGFError(int code, String description) {
        super(code, description);
    }
}
