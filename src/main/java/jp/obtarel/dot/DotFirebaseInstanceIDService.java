/*
 * Receives Firebase instance-ID token refreshes. It fetches the current token, logs that a refresh
 * happened without logging the token itself, and passes the token to sendRegistrationToServer.
 */
package jp.obtarel.dot;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ralnevan.android.sphybrid.utils.Log;

public class DotFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "DotFirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed Firebase token");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
    }
}
