/*
 * Checks the restart path from end to end. A boot broadcast must start ServiceListAlarm, and
 * running that service must re-arm the alarm for the one future reminder, trim the missed folder
 * to its newest entries and post a notification about missed reminders. The test seeds empty files
 * named by epoch millis in MAlarm and MissedA and a count in SONGFILE. It then drives the
 * receiver, the started service and the notification manager in that order.
 */
package ru.fenrivel.remind_task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {
    /**
     * The application context supplies the files directory, the shared preferences and the system
     * services that the code under test also uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates an empty "<millis>.txt" file in the named folder under the files directory, making
     * the folder first if needed. Only the file name carries data here.
     */
    private void file(String dir, long millis) throws Exception {
        File d = new File(app.getFilesDir(), dir);
        d.mkdirs();
        new File(d, millis + ".txt").createNewFile();
    }

    @Test
    public void bootStartsServiceThatReschedulesTrimsAndNotifiesMissed() throws Exception {
        // The exact-alarm grant lets the service schedule at all, since FunctionClassTest shows
        // nothing is scheduled without it. The notification permission lets the result be posted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // One second after local midnight: the reminder falls on today's date but is already in
        // the past when the test runs.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 1);
        long missedToday = today.getTimeInMillis();
        // One hour ahead, so it stays planned and must become the scheduled alarm.
        long future = System.currentTimeMillis() + 3_600_000L;
        long day = 86_400_000L;
        file("MAlarm", missedToday);
        file("MAlarm", future);
        // Three older missed entries, one, two and three days before today's. With today's
        // reminder moved in, MissedA would hold four.
        file("MissedA", missedToday - 3 * day);
        file("MissedA", missedToday - 2 * day);
        file("MissedA", missedToday - day);
        // The stored value 2 matches the two newest missed files the assertion below expects to
        // remain.
        app.getSharedPreferences("SONGFILE", 0).edit().putInt("misedSAVE", 2).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to BootReceiver before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceListAlarm.class.getName(), service.getComponent().getClassName());

        // Under Robolectric the receiver only records the start intent, so the service is built
        // and started by hand with that same intent.
        Robolectric.buildService(ServiceListAlarm.class, service).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits up to 5 s (100 × 50 ms) for a notification, because the service's work may finish
        // after startCommand returns.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(50);

        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Today's past reminder was moved out, so the future one is the earliest left and is the
        // alarm.
        assertEquals(future, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        String[] kept = new File(app.getFilesDir(), "MissedA").list();
        Arrays.sort(kept);
        // Of four missed files, only the newest two survive. The listing is sorted because
        // File.list gives no order.
        assertArrayEquals(new String[]{(missedToday - day) + ".txt", missedToday + ".txt"}, kept);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title carries the count 2, and the text counts only today's missed reminder, which
        // is 1.
        assertEquals(app.getString(R.string.str_missed) + " 2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.str_todya) + "1", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent holds a stack: MainActivity at the bottom and, on top, the list
        // screen opened on MISSED. Tapping therefore lands in the missed list with the main screen
        // behind it.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals("MISSED", stack[stack.length - 1].getStringExtra("name_list"));
    }
}
