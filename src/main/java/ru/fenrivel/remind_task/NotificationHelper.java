/*
 * Builds and removes two notifications, one for missed items and one for completed items left
 * without action, and creates their channels. Each show method returns early when there is nothing
 * to report or, on Android 13 and later, when notification permission is missing. Tapping either
 * notification opens ListAlarmActivity above MainActivity with a list name and a folder path, and
 * the completed one also has a button that fires NotificationActionReceiver. The channel methods
 * must have run before the show methods on Android 8 and later, since posts to a channel that does
 * not exist are not shown.
 */
package ru.fenrivel.remind_task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public class NotificationHelper {

    private static final String MISSED_CHANNEL_ID = "missed_files_channel";
    private static final String COMPLETED_CHANNEL_ID = "completed_files_channel";
    /**
     * Fixed IDs, so each new post replaces the earlier notification of the same kind and the
     * cancel methods can find it.
     */
    private static final int NOTIFICATION_ID_MISSED = 303;
    private static final int NOTIFICATION_ID_COMPLETED = 202;

    /**
     * The title shows the missed count and the text the today count; a zero missed count posts
     * nothing, even when todayCount is not zero.
     */
    public static void showNotificationMissed(Context context, int missedCount, int todayCount) {
        if (missedCount == 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;  // Разрешение не предоставлено
            }
        }

        //Tapping the notification opens ListAlarmActivity on top of MainActivity
        Intent intent = new Intent(context, ListAlarmActivity.class);
        // The list name and the MissedA folder under the app's files go to ListAlarmActivity as
        // extras.
        intent.putExtra("name_list", "MISSED");
        intent.putExtra("file_path", context.getFilesDir().getAbsolutePath() + "/MissedA");

        Intent previousIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adding MainActivity with its parent stack makes Back from the list land on the main
        // screen.
        stackBuilder.addNextIntentWithParentStack(previousIntent);
        stackBuilder.addNextIntent(intent); // Your last destination activity.
        // Its own request code, so the completed notification's stack (code 0) does not overwrite
        // these extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NOTIFICATION_ID_MISSED, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Building notification Itself
        Notification notification = new NotificationCompat.Builder(context, MISSED_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.str_missed) + " " + missedCount)
                .setContentText(context.getString(R.string.str_todya) + todayCount)
                .setSmallIcon(R.drawable.a_missed)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Posting with the same ID updates a missed notification already shown in place.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_MISSED, notification);
    }

    public static void cancelNotificationMissed(Context context) {
        //Cancel pending notification of a given type (notificationID)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_MISSED);
    }

    /**
     * Lists at most four entries, formatted by retFormatStr, under a header with the total count,
     * and adds an ellipsis when more remain.
     */
    public static void showNotificationCompleted(Context context, List<String> files, FunctionClass functionClass) {
        int sizeF = files.size();
        if (sizeF == 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;  // Разрешение не предоставлено
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.woutaction)).append(sizeF).append("\n");

        // With six files the big text gets the header, four formatted lines and then "...", six
        // lines in all; with three files it gets the header and three lines.
        int shown = 0;
        for (String file : files){
            if (shown < 4){
                sb.append(functionClass.retFormatStr(file)).append("\n");
                shown++;
            } else {
                sb.append("...");
                break;
            }
        }

        // Drops the newline left after the last entry when there were four or fewer files; after
        // "..." there is none to drop.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.setLength(sb.length() - 1);  // Удаление последнего символа
        }

        //Tapping the notification opens ListAlarmActivity on top of MainActivity
        Intent intent = new Intent(context, ListAlarmActivity.class);
        intent.putExtra("name_list", "COMPLETED");
        intent.putExtra("file_path", context.getFilesDir().getAbsolutePath() + "/WorkingA");

        Intent previousIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(previousIntent);
        stackBuilder.addNextIntent(intent); // Your last destination activity.
        // Request code 0 differs from the missed one, so the two pending intents keep separate
        // extras, and FLAG_UPDATE_CURRENT refreshes them on each repost.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Event about push button Ok
        Intent intentOk = new Intent(context, NotificationActionReceiver.class);
        // This action string is what NotificationActionReceiver checks; the notificationId extra
        // is not read there.
        intentOk.setAction("ACTION_MARK_AS_READ");
        intentOk.putExtra("notificationId", NOTIFICATION_ID_COMPLETED);
        // Request code 202 keeps this broadcast pending intent apart from the activity ones.
        PendingIntent pendingIntentOk = PendingIntent.getBroadcast(context, NOTIFICATION_ID_COMPLETED,
                intentOk, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Building notification Itself
        Notification notification = new NotificationCompat.Builder(context, COMPLETED_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.str_completed))
                .setContentText(context.getString(R.string.woutaction) + sizeF)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sb.toString()))
                .setSmallIcon(R.drawable.a_compled)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.check_24, context.getString(R.string.viewed), pendingIntentOk)
                .setAutoCancel(true)
                .build();

        //Messaging the Notification manager with newly created notification.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_COMPLETED, notification);
    }

    /**
     * Called by NotificationActionReceiver when the button is pressed, since an action button does
     * not auto-cancel its notification.
     */
    public static void cancelNotificationCompleted(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_COMPLETED);
    }

    public static void createNotificationChannelsMissed(Context context) {
        CharSequence name = context.getString(R.string.str_missed);
        // High importance lets missed notifications make sound and show as heads-up.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(MISSED_CHANNEL_ID, name, importance);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void createNotificationChannelsCompleted(Context context) {
        CharSequence name = context.getString(R.string.str_completed);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(COMPLETED_CHANNEL_ID, name, importance);
        // Sound is set to null so completed notifications arrive silently; a channel's sound and
        // importance cannot be changed by the app once the channel exists.
        channel.setSound(null, null);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes one key from the WITHOUT_ACTION_ALARM preferences; apply writes in the background,
     * and a missing key changes nothing.
     */
    public static void deleteKeyCompleted(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("WITHOUT_ACTION_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }
}
