/*
 * Drives ListAlarmActivity over its three lists, PLANED, COMPLETED and MISSED, each opened with a
 * name_list extra and the folder path in file_path. Reminder files are named by epoch millis with
 * .txt for text or .3gpp for voice; REAPET_ALARM keys repeat rules by those millis, and SONGFILE
 * holds settings. Rows are built through the RecyclerView adapter by hand. Buttons on rows and
 * dialogs are pressed, and files, preferences, scheduled alarms and toasts are checked. The last
 * tests bring in MainActivity, where a row is handed back for a new time.
 */
package ru.fenrivel.remind_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListAlarmActivityTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences repeats = app.getSharedPreferences("REAPET_ALARM", 0);
    private final SharedPreferences settings = app.getSharedPreferences("SONGFILE", 0);
    /**
     * The start of the minute 60 minutes ahead, e.g. 10:15:42 becomes 11:15:00.000. Planned
     * fixtures are therefore in the future and on whole minutes.
     */
    private final long base = (System.currentTimeMillis() / 60_000L + 60) * 60_000L;
    private ListAlarmActivity activity;

    @Before
    public void allowExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * Makes the folder if needed and returns it. The same path is used for fixtures and for the
     * file_path extra.
     */
    private File dir(String name) {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the text as the file's bytes and returns the name. For .3gpp files the bytes matter
     * only where ShadowMediaPlayer is given info for that path.
     */
    private String put(String dir, long millis, String ext, String text) throws Exception {
        Files.write(new File(dir(dir), millis + ext).toPath(), text.getBytes());
        return millis + ext;
    }

    private void open(String list, String dir) {
        Intent intent = new Intent(app, ListAlarmActivity.class);
        intent.putExtra("name_list", list);
        intent.putExtra("file_path", dir(dir).getAbsolutePath());
        // setup() runs the activity through resume, so the list and its adapter exist before rows
        // are built.
        activity = Robolectric.buildActivity(ListAlarmActivity.class, intent).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of the list as its adapter builds it. */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder of view type 0 is bound on each call. Clicks therefore reach the
        // listeners set during binding, and text shows the adapter's current data whatever the
        // RecyclerView has laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private AlertDialog openRepeat() {
        // The repeat button of the first row opens the dialog. Idling lets it show before it is
        // fetched.
        row(0).findViewById(R.id.card_repeat).performClick();
        idle();
        return latestDialog();
    }

    private void check(AlertDialog dialog, int... boxes) {
        for (int box : boxes) ((CheckBox) dialog.findViewById(box)).setChecked(true);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void plannedListIsEarliestFirstWithRepeatTexts() throws Exception {
        // A null entry means no rule is stored, which should read as one-time.
        String[] rules = {"t0130", "d1", "d5", "w2", "m3", "1", "12", "00100001", "01111111", null};
        // Files are written latest first, so creation order differs from the expected display
        // order. Only the earliest is text; the rest are voice.
        for (int i = rules.length - 1; i >= 0; i--) {
            put("MAlarm", base + i * HOUR, i == 0 ? ".txt" : ".3gpp", "Take pills");
            if (rules[i] != null) repeats.edit().putString(String.valueOf(base + i * HOUR), rules[i]).commit();
        }
        open("PLANED", "MAlarm");
        assertEquals(app.getString(R.string.str_planned) + " - 10", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Mask 00100001 sets Monday and Saturday, using the weekday mask order given in
        // FunctionClassTest. 01111111 sets every day and reads as the daily text.
        String[] expected = {"Every 01h 30min", "Every 1 day", "Every 5 days", "Every 2 weeks", "Every 3 months",
                "Monthly ", "Yearly ", "Mon Sat ",
                app.getString(R.string.daily_rep), app.getString(R.string.one_time)};
        for (int i = 0; i < expected.length; i++) {
            // The date line is exactly FunctionClass.retFormatStr of the file name.
            assertEquals(new FunctionClass(app).retFormatStr((base + i * HOUR) + ".txt"), rowText(i, R.id.card_datetime));
            assertEquals(expected[i], rowText(i, R.id.info_repeat));
        }
        assertEquals("Take pills", rowText(0, R.id.card_textalarm));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.card_textalarm).getVisibility());
        // A voice row hides its text field but keeps its space (INVISIBLE).
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.card_textalarm).getVisibility());
    }

    @Test
    public void completedAndMissedListsAreLatestFirst() throws Exception {
        // In the missed list the later reminder "b" comes first, the reverse of the planned list.
        put("MissedA", base, ".txt", "a");
        put("MissedA", base + HOUR, ".txt", "b");
        open("MISSED", "MissedA");
        assertEquals(app.getString(R.string.str_missed) + " - 2", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("b", rowText(0, R.id.card_textalarm));
        // Missed rows hide the repeat line entirely (GONE).
        assertEquals(View.GONE, row(0).findViewById(R.id.liner_repeat).getVisibility());
    }

    @Test
    public void tappingRowsPlaysVoiceOrShowsText() throws Exception {
        String voice = put("WorkingA", base, ".3gpp", "x");
        put("WorkingA", base + HOUR, ".txt", "Water flowers");
        // Media info with a 2000 ms duration lets MediaPlayer prepare this path, so the player
        // dialog can open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir("WorkingA"), voice).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        open("COMPLETED", "WorkingA");

        // Latest first: row 1 is the older voice file and row 0 is the text one.
        row(1).findViewById(R.id.item_container).performClick();
        AlertDialog player = latestDialog();
        assertTrue(player.isShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.newlbarsound).getVisibility());
        player.dismiss();
        row(0).findViewById(R.id.item_container).performClick();
        AlertDialog text = latestDialog();
        assertEquals("Water flowers", ((TextView) text.findViewById(R.id.demon_txt)).getText().toString());
        text.dismiss();

        // A voice file that cannot be read opens no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(dir("WorkingA"), voice).getAbsolutePath()), new IOException());
        row(1).findViewById(R.id.item_container).performClick();
        assertEquals(app.getString(R.string.error_load_file), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the text one, so the failed load opened nothing new.
        assertEquals(text, latestDialog());
    }

    @Test
    public void deletingConfirmsOnceThenMovesTheAlarmAndDeleteAllCloses() throws Exception {
        String first = put("MAlarm", base, ".txt", "a");
        put("MAlarm", base + HOUR, ".txt", "b");
        put("MAlarm", base + 2 * HOUR, ".txt", "c");
        repeats.edit().putString(String.valueOf(base), "d1").commit();
        open("PLANED", "MAlarm");

        row(0).findViewById(R.id.card_delete).performClick();
        AlertDialog confirm = latestDialog();
        // Ticking "don't ask" before confirming stores Confirm_Delete false, so later deletions
        // skip the dialog.
        confirm.findViewById(R.id.check_dont).performClick();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting removes the file and its repeat rule, and re-arms the alarm for the next
        // remaining reminder.
        assertFalse(new File(dir("MAlarm"), first).exists());
        assertFalse(repeats.contains(String.valueOf(base)));
        assertFalse(settings.getBoolean("Confirm_Delete", true));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(base + HOUR, shadowOf(am).getNextScheduledAlarm().triggerAtTime);

        // No dialog this time: the click deletes at once.
        row(0).findViewById(R.id.card_delete).performClick();
        idle();
        assertEquals(1, dir("MAlarm").list().length);
        // peekNextScheduledAlarm leaves the alarm in the shadow's list; getNextScheduledAlarm
        // above removed the earlier one.
        assertEquals(base + 2 * HOUR, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

        activity.findViewById(R.id.del_all).performClick();
        // Delete-all asks once, then empties the folder, leaves no alarm, shows a toast and closes
        // the screen.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, dir("MAlarm").list().length);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(app.getString(R.string.ok_delete_all), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatDialogStoresAndShowsRules() throws Exception {
        String name = put("MAlarm", base, ".txt", "a");
        String key = String.valueOf(base);
        open("PLANED", "MAlarm");

        AlertDialog dialog = openRepeat();
        // Choosing "through" without picking a time gives the notimeselect toast.
        check(dialog, R.id.checkBox_through);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.notimeselect), ShadowToast.getTextOfLatestToast());
        ((Spinner) dialog.findViewById(R.id.spin_hour_rep)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spin_minute_rep)).setSelection(30);
        // Idling runs the spinner selection callbacks before the dialog's OK reads them.
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Hour position 1 with minute position 30 is stored as t0130.
        assertEquals("t0130", repeats.getString(key, null));

        dialog = openRepeat();
        // Reopening the dialog shows the stored rule: the box checked and the hour spinner back at
        // position 1.
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBox_through)).isChecked());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spin_hour_rep)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.spin_count_interval)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinselect_interval)).setSelection(1);
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // These two spinner positions are stored as the code w2.
        assertEquals("w2", repeats.getString(key, null));

        dialog = openRepeat();
        // The day box with two weekday choices stores an eight-character mask with two positions
        // set.
        check(dialog, R.id.checkBox_day, R.id.radio_d1, R.id.radio_d7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01100000", repeats.getString(key, null));

        dialog = openRepeat();
        // Once a mask is stored, the dialog reopens with the day panel shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lin_day_repeat).getVisibility());
        check(dialog, R.id.checkBox_month);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1", repeats.getString(key, null));

        dialog = openRepeat();
        check(dialog, R.id.checkBox_one);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The one-time choice removes the rule, the row reads one-time and the reminder file
        // stays.
        assertNull(repeats.getString(key, null));
        assertEquals(app.getString(R.string.one_time), rowText(0, R.id.info_repeat));
        assertTrue(new File(dir("MAlarm"), name).exists());
    }

    @Test
    public void changeReturnsTheFileAndMainActivityRearrangesIt() throws Exception {
        // Reuses the exact-alarm grant from the @Before method.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String planned = put("MAlarm", base, ".txt", "Plan");
        String done = put("WorkingA", base - 5 * HOUR, ".txt", "Done");
        // The planned reminder carries rule d2. The completed one, five hours old, has none.
        repeats.edit().putString(String.valueOf(base), "d2").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (String[] step : new String[][]{{"PLANED", "MAlarm"}, {"COMPLETED", "WorkingA"}}) {
            // Each list is opened from MainActivity, so the result goes back to it. The change
            // button on the first row finishes the list with a result intent.
            main.findViewById(step[0].equals("PLANED") ? R.id.but_planed : R.id.but_completed).performClick();
            Intent launched = shadowOf(main).getNextStartedActivityForResult().intent;
            activity = Robolectric.buildActivity(ListAlarmActivity.class, launched).setup().get();
            row(0).findViewById(R.id.card_change).performClick();
            assertTrue(activity.isFinishing());
            shadowOf(main).receiveResult(launched, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
            // The first one took now + 3 min, the minute offered first: step on to a free one.
            if (step[0].equals("COMPLETED")) main.findViewById(R.id.time_plus).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.butOkShange).getVisibility());
            main.findViewById(R.id.butOkShange).performClick();
            // Idling 5 s lets MainActivity's delayed work after saving run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        String[] now = dir("MAlarm").list();
        assertEquals(2, now.length);
        // The planned file is moved to its new time, but the completed one stays where it was and
        // a new planned file is made from it.
        assertFalse(new File(dir("MAlarm"), planned).exists());
        assertTrue(new File(dir("WorkingA"), done).exists());
        for (String name : now) {
            String id = name.substring(0, name.indexOf('.'));
            if (repeats.contains(id)) assertEquals("d2", repeats.getString(id, null));
        }
        // Exactly one rule remains, and any planned file that has one carries d2. The rule follows
        // the moved planned reminder, and the copy from the completed list gets none.
        assertEquals(1, repeats.getAll().size());
    }

    @Test
    public void completedWithoutActionAreMarkedCountedAndCleared() throws Exception {
        String a = put("WorkingA", base, ".txt", "a");
        String b = put("WorkingA", base + HOUR, ".txt", "b");
        put("WorkingA", base + 2 * HOUR, ".txt", "c");
        // Flags are keyed by file name. Two of the three completed reminders are marked as having
        // had no action.
        app.getSharedPreferences("WITHOUT_ACTION_ALARM", 0).edit().putBoolean(a, true).putBoolean(b, true).commit();
        open("COMPLETED", "WorkingA");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linwithout).getVisibility());
        assertEquals(app.getString(R.string.woutaction) + "2", ((TextView) activity.findViewById(R.id.txtwithoutcount)).getText().toString());
        // Row 0 is the latest file, "c", which is unmarked; row 1 is "b", which is marked.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.im_without_action).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.im_without_action).getVisibility());

        // Pressing view_without hides the panel and clears the row marks.
        activity.findViewById(R.id.view_without).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linwithout).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.im_without_action).getVisibility());
    }

    @Test
    public void backClosesAlsoWhenTheReviewAfterThirtyDaysIsUnavailable() {
        open("PLANED", "MAlarm");
        // On a fresh install, back closes the screen at once.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // With the start date 31 days back, back first tries a review flow. The screen stays open,
        // and it closes within 5 s once that flow is unavailable under test.
        settings.edit().putLong("StartWorkDate", System.currentTimeMillis() - 31 * 86_400_000L).commit();
        open("PLANED", "MAlarm");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }
}
