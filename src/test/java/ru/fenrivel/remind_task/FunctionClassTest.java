/*
 * Exercises FunctionClass directly against the app's folders and preferences. outList_setAlarm
 * moves past planned reminders into the missed folder, copies repeating ones forward, stores and
 * schedules the next reminder and returns its name. ret_Day_Count computes the next time for a
 * repeat rule. Reminder files are named "<epoch millis>.txt", and REAPET_ALARM maps the same
 * millis, as a string key, to a rule code.
 */
package ru.fenrivel.remind_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FunctionClassTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final FunctionClass functions = new FunctionClass(app);
    private final SharedPreferences prefs = app.getSharedPreferences("SONGFILE", 0);
    private final SharedPreferences repeats = app.getSharedPreferences("REAPET_ALARM", 0);
    private final File planned = new File(app.getFilesDir(), "MAlarm");
    private final File missed = new File(app.getFilesDir(), "MissedA");
    /**
     * The current time rounded down to a whole minute, e.g. 12:34:56.789 becomes 12:34:00.000, so
     * that fixture times sit on minute starts as reminder names do.
     */
    private final long now = System.currentTimeMillis() / 60_000L * 60_000L;

    @Before
    public void folders() {
        // Each test starts with exact alarms allowed and both folders present. The second test
        // withdraws the grant itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        planned.mkdirs();
        missed.mkdirs();
    }

    private AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    /**
     * Creates an empty planned file and returns its name, which is the form outList_setAlarm
     * returns and stores.
     */
    private String file(long millis) throws Exception {
        new File(planned, millis + ".txt").createNewFile();
        return millis + ".txt";
    }

    @Test
    public void pastRemindersMoveToMissedAndRepeatingOnesLeaveTheirNextCopy() throws Exception {
        String once = file(now - 2 * HOUR);
        String repeating = file(now - HOUR);
        String later = file(now + 2 * HOUR);
        // Rule t0130 on the one-hour-old reminder: every 1 h 30 min, as the copy time below shows.
        repeats.edit().putString(String.valueOf(now - HOUR), "t0130").commit();

        String next = functions.outList_setAlarm();
        // The copy lands at (now − 1 h) + 90 min = now + 30 min, earlier than the reminder at now
        // + 2 h, so it becomes the next one.
        long copy = now - HOUR + 90 * 60_000L;
        assertEquals(copy + ".txt", next);
        assertTrue(new File(missed, once).exists());
        assertTrue(new File(missed, repeating).exists());
        assertTrue(new File(planned, later).exists());
        assertTrue(new File(planned, next).exists());
        // The rule moves to the copy's key and leaves the past one, so the chain continues from
        // the new file.
        assertEquals("t0130", repeats.getString(String.valueOf(copy), null));
        assertFalse(repeats.contains(String.valueOf(now - HOUR)));
        assertEquals(next, prefs.getString("NEXTFILE", null));
        assertEquals(copy, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void nothingLeftCancelsAndNoExactAlarmGrantGivesNull() throws Exception {
        file(now + HOUR);
        assertEquals((now + HOUR) + ".txt", functions.outList_setAlarm());
        new File(planned, (now + HOUR) + ".txt").delete();
        // With no planned file left, the result is an empty string, NEXTFILE is removed and no
        // alarm remains.
        assertEquals("", functions.outList_setAlarm());
        assertFalse(prefs.contains("NEXTFILE"));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        file(now + HOUR);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without the exact-alarm grant the result is null instead of a name, and nothing is
        // stored or scheduled even though a future file exists.
        assertNull(functions.outList_setAlarm());
        assertFalse(prefs.contains("NEXTFILE"));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    /**
     * Passes the planned folder, the rule and the start millis as a string. A null result maps to
     * −1, meaning the rule gave no occurrence.
     */
    private long next(long from, String rule) {
        String result = functions.ret_Day_Count(planned.getAbsolutePath(), rule, String.valueOf(from));
        return result == null ? -1 : Long.parseLong(result);
    }

    /**
     * Calendar.add makes month and year steps follow calendar lengths rather than fixed
     * millisecond counts.
     */
    private long shifted(long from, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    @Test
    public void repeatRulesGiveTheNextOccurrence() throws Exception {
        // A fixed Monday at 10:00 gives the weekday masks known distances.
        Calendar monday = Calendar.getInstance();
        monday.set(2026, Calendar.DECEMBER, 14, 10, 0, 0);
        monday.set(Calendar.MILLISECOND, 0);
        long t = monday.getTimeInMillis();

        // The codes are t plus hhmm for a time step, w for weeks, d for days, m for months, and a
        // bare number of months, so "12" is one year.
        assertEquals(t + 90 * 60_000L, next(t, "t0130"));
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 14), next(t, "w2"));
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 5), next(t, "d5"));
        assertEquals(shifted(t, Calendar.MONTH, 3), next(t, "m3"));
        assertEquals(shifted(t, Calendar.MONTH, 1), next(t, "1"));
        assertEquals(shifted(t, Calendar.YEAR, 1), next(t, "12"));
        // Weekday mask: index 1 is Sunday, 2 Monday ... 7 Saturday.
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 2), next(t, "00001000"));
        // Only Sunday is set: from Monday that is 6 days on.
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 6), next(t, "01000000"));
        // Only Monday is set: the same weekday gives the next week, not the start day itself.
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 7), next(t, "00100000"));
        // A mask with no day set, and an unknown rule, both give null.
        assertEquals(-1, next(t, "00000000"));
        assertEquals(-1, next(t, "x"));

        // A minute already taken moves to its second 20, and on by 20 s while that is taken too.
        file(shifted(t, Calendar.DAY_OF_MONTH, 5));
        // The clash is found in the folder passed to ret_Day_Count, here the planned folder.
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 5) + 20_000L, next(t, "d5"));
        file(shifted(t, Calendar.DAY_OF_MONTH, 5) + 20_000L);
        assertEquals(shifted(t, Calendar.DAY_OF_MONTH, 5) + 40_000L, next(t, "d5"));
    }
}
