package jp.obtarel.dot;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

/**
 * Receives FCM messages and hands data payloads to DotDataFetchWorker.
 */
public class DotFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "DotFirebaseMessagingService";

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Schedule a WorkManager job that shows the notification.
            scheduleJob(remoteMessage.getData());
        }
    }
    // Schedule async work using WorkManager.
    private void scheduleJob(Map<String, String> data) {
        // Keys missing from the payload are passed on as null values.
        String title = data.get("title");
        String pnbody =  data.get("body");
        String mediaUrl =  data.get("mediaUrl");
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("title", title);
        dataBuilder.putString("body", pnbody);
        dataBuilder.putString("mediaUrl",mediaUrl);
        Data myData = dataBuilder.build();
        OneTimeWorkRequest myWork =
                new OneTimeWorkRequest.Builder(DotDataFetchWorker.class).setInputData(myData).build();
        // The unique name with APPEND means that while one notification job is pending or running,
        // a new message's job runs after it.
        WorkManager.getInstance(this).enqueueUniqueWork("pn-job-tag", ExistingWorkPolicy.APPEND, myWork);
    }
    /**
     * Does nothing; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

}
