/*
 * Robolectric tests for SettingActivity. Each test builds the activity through setup(), clicks
 * views found by id, and checks both the screen and the "SONGFILE" preferences. Before each test
 * the system ringtone setting points at a fixed content Uri that has registered media info, so the
 * activity can show a ringtone title when no melody is stored. The helpers share the controller
 * and activity fields, so open() must run before view(), text() or imageRes(). Calling open()
 * again builds a fresh activity that reads the stored preferences. Dialogs come from
 * ShadowDialog's latest dialog, and started intents are taken from the activity's shadow in the
 * order they were started.
 */
package ru.fenrivel.remind_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file whose keys the tests assert on directly after the activity has written
     * them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SONGFILE", 0);
    private final Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    /** The device's default ringtone, which onStart shows when no melody is chosen. */
    @Before
    public void defaultRingtone() {
        // Makes this Uri the device default ringtone, which the first test expects to see as the
        // sound button's title.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        // Without registered media info, Robolectric's media player cannot load the Uri. The
        // MediaInfo gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void open() {
        // setup() drives the activity through create, start and resume. Calling it again replaces
        // both fields with a new activity instance.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        // Runs tasks posted to the paused main looper, such as work queued by dialog buttons or by
        // scrolling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private AlertDialog latestDialog() {
        // The cast assumes the most recent dialog is an AlertDialog; the PIN dialog is cast the
        // same way in the tests.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int which) {
        // Idling after the click lets a follow-up dialog or the work posted by the button appear
        // before the caller looks for it.
        dialog.getButton(which).performClick();
        idle();
    }

    private int imageRes(int id) {
        // Compares drawables by the resource id they were inflated from, because the drawable
        // objects themselves cannot be compared.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choicesAreWrittenOnLeavingAndShownOnReturn() {
        open();
        // No melody is stored yet, so the button shows the default ringtone's title.
        assertEquals(RingtoneManager.getRingtone(app, ringtone).getTitle(app), text(R.id.b_sel_sound));
        // Each click flips the current state. The assertions below show that confirm-delete and
        // vibration start on and sound-off starts off.
        view(R.id.switch_confirmdel).performClick();
        view(R.id.rb_dur5).performClick();
        view(R.id.switch_vibrato).performClick();
        // Turning vibration off hides the row for its repeat count.
        assertEquals(View.GONE, view(R.id.real_duration).getVisibility());
        view(R.id.switch_sound).performClick();
        view(R.id.rb_dur_play1).performClick();
        view(R.id.rb_volume_loud).performClick();
        ((Spinner) view(R.id.spinner_missed)).setSelection(3);
        ((Spinner) view(R.id.spin_replay1)).setSelection(2);
        ((Spinner) view(R.id.spin_replay3)).setSelection(2);
        // The values are saved only on leaving, so the activity is taken through pause, stop and
        // destroy before the preferences are read.
        controller.pause().stop().destroy();

        assertFalse(prefs.getBoolean("Confirm_Delete", true));
        assertFalse(prefs.getBoolean("VIBRATE", true));
        assertTrue(prefs.getBoolean("OFF_SOUND", false));
        assertEquals(5, prefs.getInt("VibratoRepeat", 0));
        // Choosing rb_dur_play1 is stored as 60000 ms.
        assertEquals(60000L, prefs.getLong("DurationPlay", 0));
        assertTrue(prefs.getBoolean("VolumeLoud", false));
        // Index 3 of the missed spinner is stored as the value 10. workingSAVE was not touched
        // here and is written as 0.
        assertEquals(10, prefs.getInt("misedSAVE", -1));
        assertEquals(0, prefs.getInt("workingSAVE", -1));
        // Index 2 of the spinners is stored as 15 for spin_replay1 and as 40 for spin_replay3.
        assertEquals(15, prefs.getInt("PREPLAY_1", 0));
        assertEquals(40, prefs.getInt("PREPLAY_3", 0));

        // A fresh activity has to restore every choice from the preferences.
        open();
        assertFalse(((Checkable) view(R.id.switch_confirmdel)).isChecked());
        assertFalse(((Checkable) view(R.id.switch_vibrato)).isChecked());
        assertEquals(View.GONE, view(R.id.real_duration).getVisibility());
        assertTrue(((Checkable) view(R.id.switch_sound)).isChecked());
        assertTrue(((Checkable) view(R.id.rb_dur_play1)).isChecked());
        assertTrue(((Checkable) view(R.id.rb_volume_loud)).isChecked());
        // The missed spinner holds String items, while the replay spinners hold Integer items, so
        // the expected values differ in type.
        assertEquals("10", ((Spinner) view(R.id.spinner_missed)).getSelectedItem());
        assertEquals(15, ((Spinner) view(R.id.spin_replay1)).getSelectedItem());
        assertEquals(40, ((Spinner) view(R.id.spin_replay3)).getSelectedItem());
        // Vibration was off, so its repeat buttons were hidden. Turning it back on must show the
        // stored repeat count of 5 selected.
        view(R.id.switch_vibrato).performClick();
        assertTrue(((Checkable) view(R.id.rb_dur5)).isChecked());
    }

    @Test
    public void lockedScreenSwitchSetsPinTwiceOrTurnsBackOff() {
        open();
        // Turning the switch on first shows an explanation dialog, and its positive button opens
        // the PIN dialog.
        view(R.id.switch_listenoffscr).performClick();
        AlertDialog info = latestDialog();
        assertEquals(app.getString(R.string.info_cod), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        press(info, DialogInterface.BUTTON_POSITIVE);
        AlertDialog pin = latestDialog();
        String ok = app.getString(R.string.butok);
        // The confirmation field is found by position, as the second child of the first child of
        // the dialog's content frame. This depends on the dialog's layout order.
        EditText second = (EditText) ((ViewGroup) ((ViewGroup) pin.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);

        // Two digits are not enough: OK keeps the confirmation field hidden. Adding "34" to make
        // four digits and pressing OK then reveals it.
        PinPad.type(pin, "12");
        PinPad.key(pin, ok).performClick();
        assertEquals(View.INVISIBLE, second.getVisibility());
        PinPad.type(pin, "34");
        PinPad.key(pin, ok).performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
        // A confirmation that does not match ("5678" against "1234") clears the field and shows
        // the not-verified hint, so the user can try again.
        PinPad.type(pin, "5678");
        PinPad.key(pin, ok).performClick();
        assertEquals("", second.getText().toString());
        assertEquals(app.getString(R.string.noverifcod), second.getHint().toString());
        // A matching confirmation stores the PIN, closes the dialog, shows a toast, leaves the
        // switch on and changes the security info text.
        PinPad.type(pin, "1234");
        PinPad.key(pin, ok).performClick();
        assertEquals("1234", prefs.getString("PINPRIVATE", null));
        assertFalse(pin.isShowing());
        assertEquals(app.getString(R.string.ok_cod), ShadowToast.getTextOfLatestToast());
        assertTrue(((Checkable) view(R.id.switch_listenoffscr)).isChecked());
        assertEquals(app.getString(R.string.not_listen_locked_screen), text(R.id.info_security));

        // One click turns the switch off and the next turns it on again. Because a PIN is already
        // stored, the dialog now shows a different message.
        view(R.id.switch_listenoffscr).performClick();
        view(R.id.switch_listenoffscr).performClick();
        info = latestDialog();
        assertEquals(app.getString(R.string.e_cod), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // After the negative button, the same PIN dialog instance is showing again.
        press(info, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pin.isShowing());
        // Closing the PIN dialog without a code leaves the switch off and keeps the stored PIN.
        PinPad.key(pin, app.getString(R.string.clos)).performClick();
        assertFalse(((Checkable) view(R.id.switch_listenoffscr)).isChecked());
        assertEquals("1234", prefs.getString("PINPRIVATE", null));
    }

    @Test
    public void melodyAsksForAudioThenStoresThePickedRingtone() {
        open();
        view(R.id.next_select_melodia).performClick();
        // The first permission asked for is READ_MEDIA_AUDIO.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Simulates the user granting the permission. The request code 1 matches the request the
        // activity made.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Other activities may be started before the picker, so intents are skipped until the
        // ringtone picker's action is found.
        while (!RingtoneManager.ACTION_RINGTONE_PICKER.equals(picker.getAction()))
            picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        Uri picked = Uri.parse("content://media/internal/audio/media/9");
        // The picked Uri needs its own media info so a Ringtone can be loaded for it and its title
        // read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Delivering the picker result stores the Uri under PATH_TREK_TO and shows its title on
        // the sound button.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getString("PATH_TREK_TO", null));
        assertEquals(RingtoneManager.getRingtone(app, picked).getTitle(app), text(R.id.b_sel_sound));
    }

    @Test
    public void deviceStatusRowsFollowTheDeviceAndOpenItsScreens() {
        // The manufacturer is set before the activity opens. With HUAWEI the autostart row is
        // visible, and the help screen receives "huawei" in lower case.
        ShadowBuild.setManufacturer("HUAWEI");
        PowerManager pm = app.getSystemService(PowerManager.class);
        open();
        // At first battery optimization applies to the app and overlays are not allowed: the
        // battery row shows ic_bad with the "allowed" text, and the overlay row shows the
        // "forbidden" text.
        assertEquals(app.getString(R.string.allowed) + app.getString(R.string._kill_app), text(R.id.txtinfo_optimizebateray));
        assertEquals(R.drawable.ic_bad, imageRes(R.id.onoff_batareyoptimiz));
        assertEquals(app.getString(R.string.forbidden) + app.getString(R.string._overlay), text(R.id.txtinfo_overlay));

        view(R.id.bhelp_optimbater).performClick();
        assertEquals(app.getString(R.string.off_opt_battarey) + "\n" + app.getString(R.string.help_white),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        view(R.id.bset_optimize).performClick();
        // Confirming the dialog opens the system battery-optimization settings for a result.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        // The device state is changed before the result arrives. The activity rereads it even for
        // RESULT_CANCELED, so the row flips to "forbidden" with ic_gud.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(battery, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.forbidden) + app.getString(R.string._kill_app), text(R.id.txtinfo_optimizebateray));
        assertEquals(R.drawable.ic_gud, imageRes(R.id.onoff_batareyoptimiz));

        view(R.id.bhelp_overlay).performClick();
        assertEquals(app.getString(R.string.info_permis_overlay),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        view(R.id.bset_overlay).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The same recheck on return applies to the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.allowed) + app.getString(R.string._overlay), text(R.id.txtinfo_overlay));
        assertEquals(R.drawable.ic_gud, imageRes(R.id.onoff_overlay));

        assertEquals(View.VISIBLE, view(R.id.liner_autostart).getVisibility());
        view(R.id.bset_opensetting).performClick();
        // The help screen is started with a plain startActivity call, not for a result.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpFonActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("huawei", help.getStringExtra("MANUFACTURER"));
    }

    @Test
    public void scrollingDownExtraShowsTheEnd() {
        Intent intent = new Intent(app, SettingActivity.class).putExtra("scrolling_down", true);
        activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The scroll is posted rather than done at once, so the looper must run before scrollY can
        // be checked.
        idle();
        assertTrue(view(R.id.scrollset).getScrollY() > 0);
    }

    @Test
    public void rateButtonShowsFromFourthCountAndOpensTheStore() {
        // A count of 3 keeps the rate button hidden, and a count of 4 shows it.
        prefs.edit().putInt("CountRating", 3).commit();
        open();
        assertEquals(View.GONE, view(R.id.ratingbutt).getVisibility());

        prefs.edit().putInt("CountRating", 4).commit();
        open();
        view(R.id.ratingbutt).performClick();
        assertEquals("market://details?id=ru.fenrivel.remind_task", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, startActivity throws when no activity can resolve the store intent. The
        // activity catches this, shows the unexpected-error toast, and no intent is recorded.
        shadowOf(app).checkActivities(true);
        view(R.id.ratingbutt).performClick();
        assertEquals(app.getString(R.string.unexpexterror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
