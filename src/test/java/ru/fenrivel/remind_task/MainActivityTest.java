/*
 * Drives MainActivity, the screen where a time is picked with plus and minus buttons and a text or
 * voice reminder is saved into MAlarm. It also covers the screen's counters, next-alarm label,
 * permission prompts and list buttons. Reminders are files named by the epoch millis of their
 * minute with .txt or .3gpp, and saving one also schedules an exact alarm for it. Most tests start
 * with every device grant given, withdraw some of them, feed in files or touch events, and check
 * the files, preferences, alarms, dialogs and started intents that result.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void grantDevice() {
        // Every grant is given before each test, so the permission chain has nothing to ask for.
        // Tests about prompts withdraw grants before start().
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void start() {
        // setup() runs through resume. The controller is kept so tests can drive pause, stop,
        // restart and destroy later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        // Idling for 5 s of looper time runs delayed posts, such as the screen reset after a save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The minute that is that many minutes ahead; near a minute's end it waits, so that a pick made next falls on it. */
    private static long minuteIn(int minutes) throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) >= 50) Thread.sleep(200);
        // Seconds and milliseconds are zeroed because reminder names use the minute's start, e.g.
        // at 10:20:35 minuteIn(10) gives 10:30:00.000.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.MINUTE, minutes);
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        return chosen.getTimeInMillis();
    }

    private File planned(String name) {
        return new File(app.getFilesDir(), "MAlarm/" + name);
    }

    /** Long press on +, then "+minutes min" from its menu. */
    private void pickInMinutes(int minutes) {
        activity.findViewById(R.id.time_plus).performLongClick();
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu index is minutes − 5, so the first item is +5 min and only values of 5 or more
        // can be picked.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(minutes - 5));
    }

    private void touch(View view, int action, float x) {
        // The arguments are down time, event time, action, x, y = 10 and meta state 0. Only the
        // action and x vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /**
     * Presses the record button at x 100, slides to releaseX and lets go after holdMillis. The
     * microphone is the device: the bytes are put where the recorder writes.
     */
    private void record(View button, float releaseX, long holdMillis) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN, 100);
        // The bytes are written after the press starts recording and before release, so they are
        // what the release keeps or discards.
        Files.write(new File(app.getFilesDir(), "TempFile/audio.3gpp").toPath(), new byte[]{1, 2, 3});
        // A move event is sent only when sliding. Relative to the press at 100, x 40 slides left
        // and x 160 slides right.
        if (releaseX != 100) touch(button, MotionEvent.ACTION_MOVE, releaseX);
        Thread.sleep(holdMillis);
        touch(button, MotionEvent.ACTION_UP, releaseX);
    }

    /** The next screen started for a result, past the runtime permission requests. */
    private Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (intent.getAction() != null && intent.getAction().startsWith("android.content.pm.action.REQUEST_PERMISSION"));
        return intent;
    }

    private int voiceCount() {
        String[] names = new File(app.getFilesDir(), "MAlarm").list((dir, name) -> name.endsWith(".3gpp"));
        // A missing folder lists as null and counts as zero voice reminders.
        return names == null ? 0 : names.length;
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        // android.R.id.message is the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void textReminderIsSavedScheduledAndCounted() throws Exception {
        start();
        // The minute is computed just before picking; minuteIn's wait keeps both in the same clock
        // minute.
        long minute = minuteIn(10);
        pickInMinutes(10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liner_but_fun).getVisibility());
        ((TextView) activity.findViewById(R.id.enter_text)).setText("Buy milk");
        activity.findViewById(R.id.but_enter).performClick();

        assertEquals("Buy milk", new String(Files.readAllBytes(planned(minute + ".txt").toPath())));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The scheduled alarm fires at the chosen minute's start.
        assertEquals(minute, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        idle();
        // The planned counter and the next-alarm label update only after the delayed work runs.
        assertEquals("1", text(R.id.txt_planed));
        assertEquals(app.getString(R.string.nextalarm) + " " + new FunctionClass(app).retFormatStr(minute + ".txt"),
                text(R.id.tv_nextalarm));
    }

    @Test
    public void minuteUnderTwoMinutesAheadIsRefusedAndTextIsCapped() {
        start();
        // From the default time, minus gives a minute too near, so never_time shows and the save
        // buttons hide; after idling the clock returns.
        activity.findViewById(R.id.time_minus).performClick();
        assertEquals(app.getString(R.string.never_time), text(R.id.tv_mesagerec));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.liner_but_fun).getVisibility());
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_time).getVisibility());

        pickInMinutes(5);
        TextView enter = activity.findViewById(R.id.enter_text);
        // 101 characters are typed but 100 are kept, so the input is capped at 100.
        enter.setText(new String(new char[101]).replace('\0', 'a'));
        assertEquals(100, enter.length());
    }

    @Test
    public void voiceReminderRecordsDiscardsLocksAndRefusesShortPress() throws Exception {
        // The microphone grant lets recording start without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        pickInMinutes(7);
        activity.findViewById(R.id.but_mode_in).performClick();
        View rec = activity.findViewById(R.id.butRec);
        assertEquals(View.VISIBLE, rec.getVisibility());
        File temp = new File(app.getFilesDir(), "TempFile/audio.3gpp");

        // Hold a second, release: the recording becomes the reminder.
        record(rec, 100, 1100);
        assertEquals(1, voiceCount());
        // The temporary recording is moved into MAlarm rather than left behind.
        assertFalse(temp.exists());
        idle();

        // Slide left and release: discarded.
        pickInMinutes(8);
        // Sliding left before release discards the recording, and the count stays 1.
        record(rec, 40, 1100);
        assertEquals(1, voiceCount());
        idle();

        // Slide right: locked, it keeps recording after release until the lock is pressed.
        pickInMinutes(8);
        // Sliding right locks recording. The button shows the retention text, and nothing is saved
        // until the lock view is pressed.
        record(rec, 160, 1100);
        assertEquals(1, voiceCount());
        assertEquals(app.getString(R.string.retention), text(R.id.butRec));
        activity.findViewById(R.id.view_lock).performClick();
        assertEquals(2, voiceCount());
        idle();

        // Released at once: too short.
        pickInMinutes(9);
        // With no hold the recording is too short: the minrec toast shows and the temporary file
        // is removed.
        record(rec, 100, 0);
        assertEquals(app.getString(R.string.minrec), ShadowToast.getTextOfLatestToast());
        assertFalse(temp.exists());
    }

    @Test
    public void voiceModeWithoutMicrophoneFallsBackToTextAndOffersAppSettings() {
        start();
        pickInMinutes(6);
        activity.findViewById(R.id.but_mode_in).performClick();
        // −1 is PackageManager.PERMISSION_DENIED. Refusal stores MODE_INPUT false and offers the
        // app settings.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertFalse(app.getSharedPreferences("SONGFILE", 0).getBoolean("MODE_INPUT", true));
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.mes_appsetting), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The dialog's positive button opens the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                nextStarted().getAction());
    }

    @Test
    public void busyMinuteShowsItsVoiceOrText() throws Exception {
        // Two consecutive minutes are already taken, one by voice and one by text. The files exist
        // before start(), so the screen sees them.
        long voice = minuteIn(12);
        long text = minuteIn(13);
        planned("").mkdirs();
        Files.write(planned(voice + ".3gpp").toPath(), new byte[]{1});
        Files.write(planned(text + ".txt").toPath(), "Call mum".getBytes());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(planned(voice + ".3gpp").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        start();

        pickInMinutes(12);
        // A busy minute shows the busy panel in place of the save buttons.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liner_show_busy).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.liner_but_fun).getVisibility());
        activity.findViewById(R.id.butPlay).performClick();
        AlertDialog player = latestDialog();
        assertTrue(player.isShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.newlbarsound).getVisibility());
        // The player dialog's positive button closes it.
        press(player, DialogInterface.BUTTON_POSITIVE);
        idle();

        pickInMinutes(13);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_busy_text).getVisibility());
        activity.findViewById(R.id.but_busy_text).performClick();
        assertEquals("Call mum", ((TextView) latestDialog().findViewById(R.id.demon_txt)).getText().toString());
    }

    @Test
    public void returningMovesPastRemindersAndRefreshesCounters() throws Exception {
        start();
        long past = System.currentTimeMillis() - 3_600_000L;
        // 60 × 30 minutes is 30 hours ahead, later than the repeat copy at past + 1 day.
        long future = minuteIn(60 * 30);
        Files.write(planned(past + ".txt").toPath(), "a".getBytes());
        Files.write(planned(future + ".txt").toPath(), "b".getBytes());
        app.getSharedPreferences("REAPET_ALARM", 0).edit().putString(String.valueOf(past), "d1").commit();

        // The pass back through stop and resume makes the screen re-sort the folders.
        controller.pause().stop().start().resume();
        idle();
        // The past reminder with rule d1 goes to MissedA, and a copy one day later becomes the
        // next file. That copy lies 23 h ahead, before the 30 h reminder.
        long next = past + 86_400_000L;
        assertTrue(new File(app.getFilesDir(), "MissedA/" + past + ".txt").exists());
        assertTrue(planned(next + ".txt").exists());
        assertEquals("d1", app.getSharedPreferences("REAPET_ALARM", 0).getString(String.valueOf(next), null));
        assertEquals(next + ".txt", app.getSharedPreferences("SONGFILE", 0).getString("NEXTFILE", null));
        // The planned count is the copy plus the future reminder; the missed count is the moved
        // one.
        assertEquals("2", text(R.id.txt_planed));
        assertEquals("1", text(R.id.txt_missed));

        new File(app.getFilesDir(), "WorkingA/1.txt").createNewFile();
        // The local "update_alarm_list" broadcast refreshes the counters; the new completed file
        // makes the count 1.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("update_alarm_list"));
        idle();
        assertEquals("1", text(R.id.txt_completed));
    }

    @Test
    public void withoutExactAlarmGrantTheLabelSaysSo() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        planned("").mkdirs();
        Files.write(planned(minuteIn(30) + ".txt").toPath(), "a".getBytes());
        start();
        idle();
        // With a planned reminder but no exact-alarm grant, the label shows er_instal instead of a
        // time.
        assertEquals(app.getString(R.string.er_instal), text(R.id.tv_nextalarm));
    }

    @Test
    public void permissionChainAsksOneThingAtATime() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        PowerManager pm = app.getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ShadowSettings.setCanDrawOverlays(false);
        ShadowBuild.setManufacturer("Xiaomi");
        // A stored NEXTFILE value is present here, unlike in
        // backFromSettingsAsksForTheFirstMissingItem, where no prompt appears at start.
        app.getSharedPreferences("SONGFILE", 0).edit().putString("NEXTFILE", "1.txt").commit();
        start();

        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.txt_shed_alarm), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent asked = nextStarted();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", asked.getAction());
        // The grant is given before the result returns, so the chain moves on to the next item
        // rather than asking again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(activity).receiveResult(asked, 0, null);

        dialog = latestDialog();
        assertEquals(app.getString(R.string.off_opt_battarey) + "\n" + app.getString(R.string.help_white), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        asked = nextStarted();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, asked.getAction());
        shadowOf(activity).receiveResult(asked, 0, null);
        dialog = latestDialog();
        // Returning without the battery exemption gives no_all_permis. Granting before pressing OK
        // lets the chain continue to overlays.
        assertEquals(app.getString(R.string.no_all_permis), message(dialog));
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        dialog = latestDialog();
        assertEquals(app.getString(R.string.info_permis_overlay), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        asked = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, 0, null);

        dialog = latestDialog();
        assertEquals(app.getString(R.string.info_avtostart), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        asked = nextStarted();
        // On Xiaomi the autostart step opens a screen in com.miui.securitycenter. After it
        // returns, HelpFonActivity opens with the lower-case maker name.
        assertEquals("com.miui.securitycenter", asked.getComponent().getPackageName());
        shadowOf(activity).receiveResult(asked, 0, null);
        Intent help = nextStarted();
        assertEquals(HelpFonActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("xiaomi", help.getStringExtra("MANUFACTURER"));
    }

    @Test
    public void backFromSettingsAsksForTheFirstMissingItem() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        start();
        // No prompt appears at start here, even with the exact-alarm grant withdrawn.
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.but_setting).performClick();
        // Returning from the settings screen prompts for the first missing item, the exact-alarm
        // grant.
        shadowOf(activity).receiveResult(nextStarted(), 0, null);
        assertEquals(app.getString(R.string.txt_shed_alarm), message(latestDialog()));
    }

    @Test
    public void overHundredEntriesOffersSettingsOrSilence() throws Exception {
        File completed = new File(app.getFilesDir(), "WorkingA");
        completed.mkdirs();
        // 101 completed entries, one over a hundred, bring up the full-list dialog naming that
        // list in upper case.
        for (int i = 0; i < 101; i++) new File(completed, (1000 + i) + ".txt").createNewFile();
        start();
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).contains(app.getString(R.string.str_completed).toUpperCase()));
        dialog.findViewById(R.id.dialog_chang).performClick();
        // The dialog opens SettingActivity with scrolling_down, as a plain start rather than for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("scrolling_down", false));

        controller.pause().stop().destroy();
        start();
        dialog = latestDialog();
        dialog.findViewById(R.id.check_dont).performClick();
        // Ticking "don't ask" stores FULL_Size_List true before the dialog is closed.
        assertTrue(app.getSharedPreferences("SONGFILE", 0).getBoolean("FULL_Size_List", false));
        dialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listAndSettingsButtonsOpenTheirScreens() {
        start();
        String[][] lists = {{"PLANED", "MAlarm"}, {"COMPLETED", "WorkingA"}, {"MISSED", "MissedA"}};
        int[] buttons = {R.id.but_planed, R.id.but_completed, R.id.but_missed};
        for (int i = 0; i < 3; i++) {
            // Each list button opens ListAlarmActivity for a result, with the list name and the
            // absolute folder path.
            activity.findViewById(buttons[i]).performClick();
            Intent list = nextStarted();
            assertEquals(ListAlarmActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(lists[i][0], list.getStringExtra("name_list"));
            assertEquals(new File(app.getFilesDir(), lists[i][1]).getAbsolutePath(), list.getStringExtra("file_path"));
        }
        activity.findViewById(R.id.but_setting).performClick();
        assertEquals(SettingActivity.class.getName(),
                nextStarted().getComponent().getClassName());
        // Only the expected screens were started: the queue is empty after the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
