package ru.fenrivel.remind_task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms set through AlarmManager are lost when the phone restarts, so after boot ServiceListAlarm
 * sets the next alarm again and reports the reminders missed meanwhile.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, ServiceListAlarm.class));
        }
    }
}
