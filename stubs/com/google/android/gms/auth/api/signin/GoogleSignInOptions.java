// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (ID token for a
// client id, email, a given account).
package com.google.android.gms.auth.api.signin;

/**
 * Holds only an ID-token client id, an email flag and an account name; unlike Play services,
 * DEFAULT_GAMES_SIGN_IN here equals DEFAULT_SIGN_IN and asks for no games scope.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false, null);

    final String serverClientId;
    final boolean email;
    final String accountName;

    private GoogleSignInOptions(String serverClientId, boolean email, String accountName) {
        this.serverClientId = serverClientId;
        this.email = email;
        this.accountName = accountName;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.email = options.email;
            this.accountName = options.accountName;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.email = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email, accountName);
        }
    }
}
