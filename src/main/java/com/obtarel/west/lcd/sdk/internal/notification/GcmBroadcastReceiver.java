/*
 * Receives a broadcast and hands its intent unchanged to GcmIntentService's job queue, where the
 * message is handled off the main thread.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GcmIntentService.enqueueMessage(context, intent);
    }
}
