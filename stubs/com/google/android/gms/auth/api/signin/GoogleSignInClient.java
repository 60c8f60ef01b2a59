// Stand-in for Google Play services' GoogleSignInClient: the sign-in activity's intent, and a
// silent sign-in that succeeds only for the last signed-in account (the one the options name, if
// any); otherwise it fails with status 4 (sign-in required).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {

    private static final int SIGN_IN_REQUIRED = 4;

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("requestEmail", options.email);
        intent.putExtra("accountName", options.accountName);
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null && (options.accountName == null || options.accountName.equals(account.getEmail()))) {
            source.setResult(account);
        } else {
            source.setException(new ApiException(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED"));
        }
        return source.getTask();
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
