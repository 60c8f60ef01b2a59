/*
 * Runs in the background to show a push notification with a picture. It reads title, body and
 * mediaUrl from the work input and downloads the image from mediaUrl. It then posts a big-picture
 * notification whose tap opens the Dot activity. A failed download gives a null image, and the
 * notification is still posted without a picture.
 */
package jp.obtarel.dot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DotDataFetchWorker extends Worker{

    private static final String TAG = "DotDataFetchWorker";

    public DotDataFetchWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context,params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Download the image and show the notification.
        Log.d(TAG, "Performing long running task in scheduled job");
        Data data = getInputData();
        String pntitle =  data.getString("title");
        String pnbody =  data.getString("body");
        String mediaUrl =  data.getString("mediaUrl");
        // A missing mediaUrl makes new URL(null) throw MalformedURLException inside
        // getBitmapfromUrl, which is caught there and yields null.
        Bitmap bitImg= getBitmapfromUrl(mediaUrl);
        sendNotification(pntitle, pnbody, bitImg);
        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }

    /*
        *To get a Bitmap image from the URL received
        */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        // Any exception, whether from a malformed URL, the connection or the stream, is printed
        // and turned into a null result.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream also returns null when the bytes are not a decodable image; the
                // finally block still closes the stream and disconnects.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title,String messageBody, Bitmap image) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, Dot.class);
        // With CLEAR_TOP, an existing Dot instance is brought forward with the activities above it
        // cleared, instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The same id 0 is used for the pending intent and the notification, so each new push
        // replaces the previous notification. FLAG_UPDATE_CURRENT refreshes the existing pending
        // intent instead of creating another.
        int requestID = 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android S on, a pending intent must declare its mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent,
                flags);

        // Resources are looked up by name at runtime. getIdentifier returns 0 when the name is
        // missing, and getString(0) then throws.
        int resID = context.getResources().getIdentifier("default_notification_channel_id", "string", context.getPackageName());
        String channelId = context.getString(resID);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int iconID = context.getResources().getIdentifier("deshi", "drawable", context.getPackageName());
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(iconID)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(image)).setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every notification from Oreo on; creating a channel whose id already exists
            // does not add a second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(requestID /* ID of notification */, notificationBuilder.build());
    }

}
