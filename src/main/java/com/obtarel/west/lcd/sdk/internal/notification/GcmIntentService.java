/*
 * Handles Google Cloud Messaging intents as background jobs. The broadcast receiver calls
 * enqueueMessage, and JobIntentService later delivers each intent to onHandleWork. For a data
 * message, onHandleWork posts a notification and then passes the same extras to the event handler.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends JobIntentService {
    private static String TAG = GcmIntentService.class.getSimpleName();

    public static void enqueueMessage(Context context, Intent intent) {
        // A constant ID is used because JobIntentService expects the same job ID every time work
        // is enqueued for this class.
        final int JOB_ID = 1000;
        enqueueWork(context, GcmIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only non-empty bundles whose type is a plain data message are handled; other GCM message
        // types are dropped without logging.
        if (!extras.isEmpty()
                && (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE))) {
            Logger.debug(TAG, "GcmIntentService.onHandleIntent() received message " + extras);
            // If NameNotFoundException is thrown, the rest of the try block is skipped, so a
            // failure in postNotification also stops the event-handler dispatch; the error is only
            // logged.
            try {
                RemoteMessageHandler.postNotification(this, extras);
                RemoteMessageHandler.sendToEventHandler(extras);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.errorWithThrowable(TAG, "Error resolving application package info", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "HandleWork complete");
    }
}
