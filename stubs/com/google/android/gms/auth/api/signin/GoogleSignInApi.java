// Stand-in for Google Play services' GoogleSignInApi: reads the sign-in activity's result. The
// stand-in sign-in activity answers with the "email" and "idToken" extras; a result with an email
// becomes the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("idToken"));
        GoogleSignIn.setLastSignedInAccount(account);
        return new GoogleSignInResult(account);
    }
}
