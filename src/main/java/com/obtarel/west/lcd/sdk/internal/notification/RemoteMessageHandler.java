/*
 * Turns the extras Bundle of a push data message into two separate deliveries. postNotification
 * posts a system notification titled with the app's label, and tapping it starts the app's launch
 * activity with every extra copied in. sendToEventHandler passes the "message" and "extras"
 * strings to the EventHandler that LcdWebViewManager holds. The two methods share no state, and
 * each caller decides which to call and in what order.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.LcdWebViewManager;

/**
 * Delivers a GCM data message: as a notification under the app's name and icon that opens the
 * app with the message's extras, and to the game's EventHandler.
 */
public class RemoteMessageHandler {

    private static final String TAG = "RemoteMessageHandler";
    private static final String CHANNEL_ID = "lcd_remote_message";
    /**
     * Both the notification id and the pending intent's request code are fixed, so the newest
     * message also overwrites the extras that tapping an older notification would deliver.
     */
    private static final int NOTIFICATION_ID = 1000;

    /**
     * The "message" extra is the text. A later message replaces the shown one.
     */
    public static void postNotification(Context context, Bundle extras) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Throws NameNotFoundException to the caller before anything is posted. The label and the
        // icon both come from this ApplicationInfo.
        ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        CharSequence title = pm.getApplicationLabel(appInfo);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification must name a channel, so the channel, labelled with the
            // app's name, is created on every call before the builder that uses it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // An icon of 0 means the app declares none, and setSmallIcon needs a real resource, so the
        // system's default app icon is used instead.
        builder.setSmallIcon(appInfo.icon != 0 ? appInfo.icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(extras.getString("message"))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // Null when the package has no launcher activity, and then the notification is posted
        // without a tap action.
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtras(extras);
            // FLAG_UPDATE_CURRENT puts the new extras into the existing pending intent for request
            // code 0. FLAG_IMMUTABLE is required for pending intents on newer Android versions.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        Logger.debug(TAG, "Posted remote message notification");
    }

    /**
     * Passes the "message" and "extras" extras on; without an initialized SDK it is only logged.
     */
    public static void sendToEventHandler(Bundle extras) {
        LCDSDK.EventHandler handler = LcdWebViewManager.getInstance().getEventHandler();
        if (handler == null) {
            Logger.info(TAG, "No EventHandler for the remote message");
            return;
        }
        // "extras" is read as a plain string, not a nested Bundle. A missing key passes null.
        handler.onRemoteMessage(extras.getString("message"), extras.getString("extras"));
    }
}
