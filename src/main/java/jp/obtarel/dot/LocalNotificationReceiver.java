/*
 * Schedules local notifications with AlarmManager, turns the alarm broadcast into a posted
 * notification, and handles the tap that brings the user back to Dot. The same extras (command,
 * texts, badge number, id and removal flags) are copied at each hop: schedule intent, broadcast,
 * notification tap intent. The id ties the hops together. It is the suffix of the alarm action,
 * the request code of the tap PendingIntent, the notification id, and part of the channel name.
 * Dot calls fromOnCreate or fromOnNewIntent to recognise a tap and apply the removal flags.
 */
package jp.obtarel.dot;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalNotificationReceiver";

    /**
     * The id is appended to this prefix. All alarms share request code 0, so this action is what
     * keeps alarms for different ids apart.
     */
    public static final String timerNotifActionHeda = "jp.obtarel.dot.Dot.callNotification.";
    /**
     * Prefix of the "actionIdentifier" extra that fromOnNewIntent uses to recognise a notification
     * tap.
     */
    public static final String showNotifActionIdentifierHeda = "jp.obtarel.dot.Dot.showNotification.";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras or a null action throw here; any exception is swallowed and logged only
        // in debug builds.
        try {
            Bundle bun = intent.getExtras();
            final String action = intent.getAction();
            final String command = bun.getString("command");

            if (action.startsWith(timerNotifActionHeda)
                    && command != null && command.equals("showNotification")) {
                // 通知表示
                final String tickerText = bun.getString("tickerText");
                final String title = bun.getString("title");
                final String message = bun.getString("message");
                // Missing keys read as 0 or false, so an alarm without an id posts notification 0.
                final int number = bun.getInt("iconBadgeNumber");
                final int id = bun.getInt("id");
                final boolean isRemoveNotify = bun.getBoolean("isRemoveNotify");
                final boolean isRemoveAllNotify = bun.getBoolean("isRemoveAllNotify");
                showNotification(context, id, tickerText, title, message, number,
                        isRemoveNotify, isRemoveAllNotify);
            } else {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "unnown command");
                }
            }
        } catch (Exception ex) {
            if (Log.isShowDebugLog()) {
                Log.e(TAG, ex.toString());
            }
        }

    }

    /**
     * 端末に通知を表示する
     *
     * @param tickerText 通知のタイトルとして表示されるテキスト
     * @param number     通知アイコンの右下に表示される数字
     */
    @SuppressWarnings("deprecation")
    private void showNotification(Context context, final int id,
                                  final String tickerText,
                                  final String title,
                                  final String message,
                                  final int number,
                                  final boolean isRemoveNotify,
                                  final boolean isRemoveAllNotify) {

        // Each id has its own channel, whose name must be a string resource such as
        // local_notification_channel_3 for id 3. getIdentifier returns 0 when no such resource
        // exists, and then nothing is posted.
        String channelId = "local_notification_channel_" + id;
        int idInt = context.getResources().getIdentifier(channelId, "string", context.getPackageName());
        if (idInt == 0) {
            // なぜか$strings.xml$のラベル文字列が取得できなかった
            return;
        }
        String channelName = context.getString(idInt);
        if (channelName == null) {
            // なぜか$strings.xml$のラベル文字列が取得できなかった
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same values has no effect, so repeating this on each alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // 指定したアクティビティを起動するインテントを作成
        final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher action and category, together with RESET_TASK_IF_NEEDED, make the tap open
        // Dot the same way a launcher icon would.
        notificationIntent.setClassName(
                context.getApplicationContext().getPackageName(), Dot.class.getName());

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // This marker is what fromOnNewIntent checks. Without it, the tap would be treated as an
        // ordinary launch and the removal flags would be ignored.
        notificationIntent.putExtra("actionIdentifier", showNotifActionIdentifierHeda + Integer.toString(id));
        notificationIntent.putExtra("command", "showNotification");
        notificationIntent.putExtra("tickerText", tickerText);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("iconBadgeNumber", number);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("isRemoveNotify", isRemoveNotify);
        notificationIntent.putExtra("isRemoveAllNotify", isRemoveAllNotify);

        final PendingIntent contentIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code `id` gives each id its own PendingIntent. FLAG_UPDATE_CURRENT makes a
            // repeated id carry the newest extras. From API 31 a mutability flag is required,
            // hence FLAG_IMMUTABLE.
            contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(contentIntent);
        // Uses the drawable named "deshi"; getIdentifier returns 0 if it is missing.
        builder.setSmallIcon(context.getResources().getIdentifier("deshi", "drawable", context.getPackageName()));
        builder.setWhen(System.currentTimeMillis());
        // Only tickerText is shown as the title. title and message travel in the extras but are
        // not placed on the notification.
        builder.setContentTitle(tickerText);
        builder.setNumber(number);
        // The pattern is: wait 0 ms, vibrate 200 ms, pause 100 ms, vibrate 200 ms. From API 26 the
        // channel's settings decide vibration instead.
        builder.setVibrate(new long[]{0, 200, 100, 200});
        // Posting again with the same id replaces the earlier notification for that id.
        notificationManager.notify(id, builder.build());
    }

    public static void callLocalNotification(Dot appController,
                                             final long callTimeSec,
                                             final int id,
                                             final String tickerText,
                                             final String title,
                                             final String message,
                                             final int number,
                                             final boolean isRemoveNotify,
                                             final boolean isRemoveAllNotify) {

        // Times are in seconds since the epoch. Any time not later than now, including exactly
        // now, is dropped without scheduling.
        final long now = System.currentTimeMillis() / 1000;
        if (callTimeSec <= now) {
            // 過去。何もしない
            return;
        }

        final Intent notificationIntent = new Intent(appController, LocalNotificationReceiver.class);
        // Intents that match by action and class resolve to the same PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras, and AlarmManager cancels the earlier alarm for
        // it, so rescheduling an id moves that alarm.
        notificationIntent.setAction(timerNotifActionHeda + Integer.toString(id));
        notificationIntent.putExtra("command", "showNotification");
        notificationIntent.putExtra("tickerText", tickerText);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("iconBadgeNumber", number);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("isRemoveNotify", isRemoveNotify);
        notificationIntent.putExtra("isRemoveAllNotify", isRemoveAllNotify);

        final PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getBroadcast(appController.getApplicationContext(),
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getBroadcast(appController.getApplicationContext(),
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        // Multiplying the long seconds value by 1000 gives epoch milliseconds without int
        // overflow; the Calendar only carries this value through.
        calendar.setTimeInMillis(callTimeSec * 1000);

        AlarmManager alarmManager = (AlarmManager) appController.getSystemService(Context.ALARM_SERVICE);

        // From API 31, when exact alarms are not permitted, nothing is scheduled and there is no
        // fallback. On API 23 to 30 the alarm also fires in idle mode. API 19 to 22 uses setExact,
        // and older versions use set, which was already exact before API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pending);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pending);
        }
    }

    public static void cancelLocalNotification(Dot appController, final int id) {
        // Rebuilds an intent with the same class, action and request code 0 so that it resolves to
        // the scheduled PendingIntent; extras play no part in that match.
        final Intent notificationIntent = new Intent(appController, LocalNotificationReceiver.class);
        notificationIntent.setAction(timerNotifActionHeda + Integer.toString(id));

        AlarmManager alarmManager = (AlarmManager) appController.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getBroadcast(appController.getApplicationContext(),
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getBroadcast(appController.getApplicationContext(),
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        alarmManager.cancel(pending);
    }

    public static void removeLocalNotification(Dot appController, final int id) {
        // Removes only a notification already shown for this id; a pending alarm for the id still
        // fires.
        NotificationManager notificationManager = (NotificationManager) appController.getSystemService(appController.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void removeAllLocalNotification(Dot appController) {
        NotificationManager notificationManager = (NotificationManager) appController.getSystemService(appController.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static boolean fromOnCreate(Dot appController) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "fromOnCreate");
        }

        // Handles the intent that launched the activity in the same way as a later one.
        Intent intent = appController.getIntent();
        return fromOnNewIntent(appController, intent);

    }

    /**
     * Returns true only for a notification tap, which is recognised by the actionIdentifier
     * prefix, after applying its removal flags. isRemoveAllNotify takes priority, and
     * isRemoveNotify is read only when it is false. For example, a tap carrying id 5 with
     * isRemoveNotify set removes notification 5.
     */
    public static boolean fromOnNewIntent(Dot appController, final Intent intent) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "fromOnNewIntent");
        }

        String action = intent.getAction();
        // A tap intent always has ACTION_MAIN, so a null action cannot be a tap.
        if (action == null) {
            return false;
        }

        Bundle bun = intent.getExtras();
        if (bun == null) {
            return false;
        }

        String actionIdentifier = bun.getString("actionIdentifier");

        if ((actionIdentifier != null) &&
                actionIdentifier.startsWith(showNotifActionIdentifierHeda)) {

            final boolean isRemoveAllNotify = bun.getBoolean("isRemoveAllNotify");
            if (isRemoveAllNotify) {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "RemoveAllNotify");
                }
                removeAllLocalNotification(appController);
            } else {
                final boolean isRemoveNotify = bun.getBoolean("isRemoveNotify");
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "isRemoveNotify:" + ((isRemoveNotify) ? "true" : "false"));
                }
                if (isRemoveNotify) {
                    final int id = bun.getInt("id");
                    if (Log.isShowDebugLog()) {
                        Log.i(TAG, "RemoveNotify:" + Integer.toString(id));
                    }
                    removeLocalNotification(appController, id);
                }
            }

            return true;
        }

        return false;
    }
}
