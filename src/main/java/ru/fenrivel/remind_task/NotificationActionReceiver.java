/*
 * Handles the completed notification's button broadcast: for the matching action it removes that
 * notification and calls clearShareWithout on a new FunctionClass; other actions are ignored.
 */
package ru.fenrivel.remind_task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("ACTION_MARK_AS_READ".equals(intent.getAction())) {
            NotificationHelper.cancelNotificationCompleted(context);
            FunctionClass functionClass = new FunctionClass(context);
            functionClass.clearShareWithout();
        }
    }
}
