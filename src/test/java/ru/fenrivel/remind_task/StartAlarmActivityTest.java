/*
 * Robolectric tests for StartAlarmActivity that exercise a reminder end to end. A reminder is a
 * file named "<millis><ext>" written under filesDir/MAlarm. ring() lets FunctionClass schedule the
 * earliest reminder, fires the scheduled PendingIntent, and builds the activity from the intent
 * that starts. After that the tests check files, preferences, alarms, playback, vibration and
 * notifications. Each call to ring() replaces the shared controller and activity fields and
 * consumes the earliest remaining file, so the tests add or delete files between rings. Before
 * each test, exact alarms and notifications are allowed and the default ringtone has 60 s of media
 * info.
 */
package ru.fenrivel.remind_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartAlarmActivityTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SONGFILE", 0);
    /**
     * Current time truncated to the whole minute, plus 60 minutes. For example, 10:15:30 gives
     * 11:15:00, so every reminder built from base lies in the future.
     */
    private final long base = (System.currentTimeMillis() / 60_000L + 60) * 60_000L;
    private final File planned = new File(app.getFilesDir(), "MAlarm");
    private ActivityController<StartAlarmActivity> controller;
    private StartAlarmActivity activity;

    @Before
    public void device() {
        // Allows exact alarms and notifications, so scheduling and posting do not fall back or
        // fail.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A 60 s duration keeps playback going through the ramp-up checks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        planned.mkdirs();
    }

    /**
     * Writes the reminder text and returns the file name. For example, put(base, ".txt", "a")
     * creates MAlarm/<base>.txt and returns "<base>.txt".
     */
    private String put(long millis, String ext, String text) throws Exception {
        Files.write(new File(planned, millis + ext).toPath(), text.getBytes());
        return millis + ext;
    }

    /** Schedules the earliest reminder as the app does, fires its alarm and opens what AlarmStart starts. */
    private void ring() throws Exception {
        new FunctionClass(app).outList_setAlarm();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Sending the alarm's PendingIntent stands in for the alarm going off. Idling runs the
        // receiver, which must start StartAlarmActivity.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartAlarmActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(StartAlarmActivity.class, started).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void enterPin(String pin) {
        PinPad.type(ShadowDialog.getLatestDialog(), pin);
        PinPad.key(ShadowDialog.getLatestDialog(), app.getString(R.string.butok)).performClick();
    }

    @Test
    public void alarmRingsShowsTheReminderAndMovesItToCompleted() throws Exception {
        String name = put(base, ".txt", "Stretch");
        put(base + 2 * HOUR, ".3gpp", "v");
        // A repeat entry for the first reminder. With it, the fired reminder is re-created 24
        // hours later, as checked below.
        app.getSharedPreferences("REAPET_ALARM", 0).edit().putString(String.valueOf(base), "d1").commit();
        // A one-element array, because the anonymous receiver can only change an effectively final
        // local.
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("update_alarm_list"));
        ring();

        FunctionClass f = new FunctionClass(app);
        assertEquals(f.retStringLocaleTime(new Date(base)) + "\n" + f.retStringLocaleDate(new Date(base)),
                ((TextView) view(R.id.tv_dt)).getText().toString());
        // Firing moves the file to WorkingA and plans the repeat copy. The voice reminder then
        // becomes NEXTFILE and the next scheduled alarm.
        assertTrue(new File(app.getFilesDir(), "WorkingA/" + name).exists());
        assertTrue(new File(planned, (base + 24 * HOUR) + ".txt").exists());
        assertFalse(new File(planned, name).exists());
        assertEquals((base + 2 * HOUR) + ".3gpp", prefs.getString("NEXTFILE", null));
        assertEquals(base + 2 * HOUR, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        // Exactly one list-refresh broadcast is sent.
        assertEquals(1, refreshes[0]);
        assertEquals("Stretch", ((TextView) view(R.id.txt_brows)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.txt_brows).getVisibility());
        assertTrue(shadowOf(activity.mediaPlayer_A).isReallyPlaying());
        // Playback starts almost silent, and after 3 s of looper time the volume is higher, so it
        // rises gradually.
        float quiet = shadowOf(activity.mediaPlayer_A).getLeftVolume();
        assertTrue(quiet < 0.1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(activity.mediaPlayer_A).getLeftVolume() > quiet);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Tapping the animated image stops the sound, clears mediaPlayer_A and stops vibration.
        // The close button then finishes the activity.
        view(R.id.img_activ_anim).performClick();
        assertNull(activity.mediaPlayer_A);
        assertFalse(shadowOf(vibrator).isVibrating());
        view(R.id.but_close_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playUntilStoppedRampsToFullLoudness() throws Exception {
        put(base, ".txt", "a");
        // A DurationPlay of 0 keeps playing. After 30 s the volume has risen above 0.8 and the 60
        // s media is still playing.
        prefs.edit().putLong("DurationPlay", 0).commit();
        ring();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(activity.mediaPlayer_A).isReallyPlaying());
        assertTrue(shadowOf(activity.mediaPlayer_A).getLeftVolume() > 0.8f);
    }

    @Test
    public void screenWithoutAStartedAlarmIgnoresUnlockAndPostpone() throws Exception {
        put(base, ".txt", "a");
        // Built without the alarm's intent. Unlocking and postponing change nothing: the text
        // stays hidden, no alarm is set and the file stays.
        activity = Robolectric.buildActivity(StartAlarmActivity.class).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.ib_replay_1).performClick();
        assertEquals(View.GONE, view(R.id.txt_brows).getVisibility());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(1, planned.list().length);
    }

    @Test
    public void loudVoiceReminderAndSoundOff() throws Exception {
        put(base, ".3gpp", "v");
        // With VolumeLoud the voice reminder starts at full volume 1 instead of ramping. It shows
        // the sound view instead of the text.
        prefs.edit().putBoolean("VolumeLoud", true).commit();
        ring();
        assertEquals(1f, shadowOf(activity.mediaPlayer_A).getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, view(R.id.sound_browsing).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_brows).getVisibility());

        // A second ring with OFF_SOUND creates no player and shows the volume-off icon.
        put(base + HOUR, ".txt", "t");
        prefs.edit().putBoolean("OFF_SOUND", true).commit();
        ring();
        assertNull(activity.mediaPlayer_A);
        assertEquals(R.drawable.volume_off_24,
                shadowOf(((ImageView) view(R.id.img_activ_anim)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void presetsAndSpinnerPostponeACopyAndClose() throws Exception {
        String[] names = {put(base, ".txt", "a"), put(base + HOUR, ".txt", "b"), put(base + 2 * HOUR, ".txt", "c")};
        // Postpone lengths in minutes: ib_replay_1, ib_replay_2 and a touch on the spinner.
        int[] minutes = {5, 15, 30};
        for (int i = 0; i < 3; i++) {
            ring();
            long before = System.currentTimeMillis();
            if (i == 0) view(R.id.ib_replay_1).performClick();
            if (i == 1) view(R.id.ib_replay_2).performClick();
            if (i == 2) {
                long t = SystemClock.uptimeMillis();
                // A bare ACTION_UP on the spinner postpones by the spinner's current value, which
                // is expected to be 30 minutes.
                view(R.id.spinner_putoff).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
            }
            long at = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
            // The new trigger time must fall between the click's start and end times plus the
            // postpone length.
            assertTrue(at >= before + minutes[i] * 60_000L && at <= System.currentTimeMillis() + minutes[i] * 60_000L);
            // The postponed copy is saved under its new time, the fired file moves to WorkingA,
            // and the activity finishes within 2 s.
            assertTrue(new File(planned, at + ".txt").exists());
            assertTrue(new File(app.getFilesDir(), "WorkingA/" + names[i]).exists());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(activity.isFinishing());
            // The copy lies only minutes ahead, which is earlier than the next original at least
            // an hour out. It must be deleted, or the next ring would fire it instead.
            new File(planned, at + ".txt").delete();
        }
    }

    @Test
    public void lockedScreenHidesTheReminderBehindThePin() throws Exception {
        put(base, ".txt", "Secret");
        // With a stored PIN and a locked keyguard, the reminder text stays hidden behind
        // locked_browsing.
        prefs.edit().putBoolean("OFF_VOICE", true).putString("PINPRIVATE", "1234").commit();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ring();
        assertEquals(View.VISIBLE, view(R.id.locked_browsing).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_brows).getVisibility());

        view(R.id.locked_browsing).performClick();
        // Three wrong PINs bring up the warning dialog, and the text stays hidden.
        enterPin("1111");
        enterPin("2222");
        enterPin("3333");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.war_nocorect_cod),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, view(R.id.txt_brows).getVisibility());

        // After opening it again, the correct PIN reveals the text.
        view(R.id.locked_browsing).performClick();
        enterPin("1234");
        assertEquals(View.VISIBLE, view(R.id.txt_brows).getVisibility());
        assertEquals("Secret", ((TextView) view(R.id.txt_brows)).getText().toString());
    }

    @Test
    public void leavingWhileRingingMarksItAndNotifiesUntilViewed() throws Exception {
        SharedPreferences marks = app.getSharedPreferences("WITHOUT_ACTION_ALARM", 0);
        // Four earlier reminders are already marked, so the mark added on leaving makes five.
        for (int i = 1; i <= 4; i++) marks.edit().putBoolean((base - i * HOUR) + ".txt", true).commit();
        String name = put(base, ".txt", "a");
        NotificationHelper.createNotificationChannelsMissed(app);
        // Posts the missed-list notification (id 303) beforehand, so its intent can be checked
        // after the ring.
        NotificationHelper.showNotificationMissed(app, 1, 0);
        ring();
        // Pausing while the alarm rings counts as leaving without action and marks this reminder.
        controller.pause();

        assertTrue(marks.getBoolean(name, false));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Intent[] missed = shadowOf(shadowOf(nm).getNotification(303).contentIntent).getSavedIntents();
        assertEquals("MISSED", missed[missed.length - 1].getStringExtra("name_list"));
        Notification n = shadowOf(nm).getNotification(202);
        String big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        FunctionClass f = new FunctionClass(app);
        // The notification text starts with the count 5 and lists the newest reminder first. It
        // ends in "\n...", so the list is cut short.
        assertTrue(big.startsWith(app.getString(R.string.woutaction) + "5\n" + f.retFormatStr(name) + "\n"));
        assertTrue(big.endsWith("\n..."));
        // The notification opens a back stack that starts at MainActivity and ends on the
        // COMPLETED list.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals("COMPLETED", stack[stack.length - 1].getStringExtra("name_list"));

        // The notification's first action clears every mark and cancels notification 202.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marks.getAll().isEmpty());
        assertNull(shadowOf(nm).getNotification(202));
    }
}
