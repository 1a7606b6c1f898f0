/*
 * Handles an alarm broadcast by setting a start flag in the "SONGFILE" preferences and opening
 * StartAlarmActivity, passing the screen's interactive state as the "ScreenOn" extra.
 * AppUtils.isAppRunning chooses the launch flags: an app in the foreground keeps its task, and
 * otherwise the task is cleared first.
 */
package ru.fenrivel.remind_task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

public class AlarmStart extends BroadcastReceiver {
    private boolean isScreenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences("SONGFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("START", true);
        // apply() writes to disk in the background, but readers in this process see the flag at
        // once.
        editor.apply();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) isScreenOn = pm.isInteractive();

        if (AppUtils.isAppRunning(context)) {
            Intent dialogIntent = new Intent(context, StartAlarmActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            dialogIntent.putExtra("ScreenOn",isScreenOn);
            context.startActivity(dialogIntent);
        } else {
            Intent dialogIntent = new Intent(context, StartAlarmActivity.class);
            // CLEAR_TASK together with NEW_TASK removes any activities already in the app's task
            // before StartAlarmActivity starts.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            dialogIntent.putExtra("ScreenOn",isScreenOn);
            context.startActivity(dialogIntent);
        }
    }
}
