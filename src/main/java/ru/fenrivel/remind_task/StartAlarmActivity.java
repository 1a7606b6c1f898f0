/*
 * Runs a fired reminder on screen, over the lock screen: onResume takes the pending file name
 * stored under NEXTFILE, schedules its next repeat if it has a rule, moves it into WorkingA, and
 * starts sound, vibration and animation through palyAlarm. Every button and the spinner reaches
 * stopZvon, which tears all of that down. Postponing copies the moved file back into MAlarm under
 * a new millisecond name. The runActivity flag is shared between onResume, every click path and
 * onPause: only an alarm left with no user action is logged as missed and shown in a notification.
 * Screen off and leaving for home both finish the activity.
 */
package ru.fenrivel.remind_task;

import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives close events from the audio player dialog, which are ignored, and PIN results from the
 * unlock dialog, which reveal the reminder's contents.
 */
public class StartAlarmActivity extends AppCompatActivity implements View.OnClickListener, AudioPlayerDialog.OnDialogCloseListener, PinCodeDialog.OnPinEnteredListener {
    TextView tv_Time_Alarm, text_Browsing, tv_Helpik;
    Spinner spinner;
    CountDownTimer volumeTimer;
    CountDownTimer helpTimer;
    ImageButton but_Close, sound_Browsing, locked_Browsing;
    File PATHFILE, WORKING_FILE;
    ImageView imageAnimNotif;
    SharedPreferences sPrefSETTING, sWithoutActionAlarm, sPrefReapet;
    MediaPlayer mediaPlayer_A;
    List<Integer> listspiner;
    VibrationRepeater repeater;
    ObjectAnimator animator;
    private AudioPlayerDialog audioPlayerDialog;
    /**
     * runActivity is true only while an alarm plays with no user action yet; isShowTvWarn is true
     * while a postpone snackbar is on screen and blocks further postpones.
     */
    boolean offVoice, isShowTvWarn, intent_ScreenOn, runActivity, isKeyguardLocked;
    /**
     * Path of the fired reminder after it was moved into WorkingA, or its old MAlarm path if the
     * move and the copy both failed; showing and postponing both read this file.
     */
    String file_Completed_Reminder;
    FunctionClass mFunctionClass;
    // "" until onResume starts an alarm, so unlocking or postponing before that does nothing.
    String exeF = "";
    String str_Alarm;
    PinCodeDialog dialogCodeUnlock;

    /**
     * Builds the dialogs, preference handles, both storage folders and all listeners; onCreate
     * calls it after setContentView, since every findViewById here needs the layout.
     */
    private void initializationView() {
        dialogCodeUnlock = new PinCodeDialog(this, false, this);
        repeater = new VibrationRepeater(this);
        audioPlayerDialog = new AudioPlayerDialog(this, "", "", getLifecycle(), this);
        mFunctionClass = new FunctionClass(this.getApplicationContext());
        sPrefSETTING = getSharedPreferences("SONGFILE", Context.MODE_PRIVATE);
        sPrefReapet = getSharedPreferences("REAPET_ALARM", Context.MODE_PRIVATE);
        sWithoutActionAlarm = getSharedPreferences("WITHOUT_ACTION_ALARM", Context.MODE_PRIVATE);

        // Folder of pending reminders; each file name is an epoch time in milliseconds plus an
        // extension, which onResume and postponeFor rely on.
        PATHFILE = new File(getFilesDir().getAbsolutePath() + "/MAlarm");
        if (!PATHFILE.exists())
            if (!PATHFILE.mkdirs())
                Toast.makeText(this, "ERROR create path", Toast.LENGTH_SHORT).show();

        // Folder that receives each reminder once it has fired, so the scheduling code no longer
        // sees it in MAlarm.
        WORKING_FILE = new File(getFilesDir().getAbsolutePath() + "/WorkingA");
        if (!WORKING_FILE.exists())
            if (!WORKING_FILE.mkdirs())
                Toast.makeText(this, "ERROR create path", Toast.LENGTH_SHORT).show();

        but_Close = findViewById(R.id.but_close_alarm);
        but_Close.setOnClickListener(this);
        tv_Time_Alarm = findViewById(R.id.tv_dt);
        tv_Helpik = findViewById(R.id.tv_help);
        tv_Helpik.setOnClickListener(this);

        sound_Browsing = findViewById(R.id.sound_browsing);
        sound_Browsing.setOnClickListener(this);

        text_Browsing = findViewById(R.id.txt_brows);
        text_Browsing.setOnClickListener(this);

        locked_Browsing = findViewById(R.id.locked_browsing);
        locked_Browsing.setOnClickListener(this);

        imageAnimNotif = findViewById(R.id.img_activ_anim);
        imageAnimNotif.setOnClickListener(this);

        findViewById(R.id.ib_replay_1).setOnClickListener(this);
        findViewById(R.id.ib_replay_2).setOnClickListener(this);

        TextView tv_Replay_1 = findViewById(R.id.tv_replay_1);
        TextView tv_Replay_2 = findViewById(R.id.tv_replay_2);
        tv_Replay_1.setText(String.valueOf(sPrefSETTING.getInt("PREPLAY_1", 5)));
        tv_Replay_2.setText(String.valueOf(sPrefSETTING.getInt("PREPLAY_2", 15)));

        spinner = findViewById(R.id.spinner_putoff);
        listspiner = new ArrayList<>();
        // Postpone choices from 30 to 120 minutes in steps of 5, which gives 19 entries.
        for (int i = 30; i <= 120; i += 5)
            listspiner.add(i);

        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_putoff, listspiner);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Returning true consumes every touch, so the dropdown never opens by touch. Lifting the
        // finger postpones by the current selection.
        spinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                runActivity = false;
                stopZvon();
                postponeFor((Integer) spinner.getSelectedItem());
            }
            return true;
        });
        // Attaches the listener in a posted task, so it is added only after the current setup
        // steps finish; any later selection is saved as PREPLAY_3 and restored in onStart.
        spinner.post(() -> {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SharedPreferences.Editor editor = sPrefSETTING.edit();
                    editor.putInt("PREPLAY_3", (Integer) spinner.getSelectedItem());
                    editor.apply();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        });

        // Stops the alarm before opening the dropdown from code, because the touch listener above
        // blocks the spinner's own touch handling.
        findViewById(R.id.spinner_icon).setOnClickListener(v -> {
            runActivity = false;
            stopZvon();
            spinner.performClick();
        });

        // Reset so that an onPause before any alarm starts logs nothing.
        runActivity = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android S and newer, the alarm starts only if the launching intent carried ScreenOn;
        // onResume forces it to true on older versions.
        intent_ScreenOn = getIntent().getBooleanExtra("ScreenOn", false);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_start_alarm);

        initializationView();

        // Read once at creation; palyAlarm uses this value to decide whether contents stay hidden
        // behind the PIN button.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            isKeyguardLocked = keyguardManager.isKeyguardLocked();
        }

        // Unlocking the device reveals the content buttons through showButtonBrows.
        IntentFilter filterOn = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenUnlockReceiver, filterOn);

        // Turning the screen off dismisses the alarm; onDestroy unregisters both receivers.
        IntentFilter filterOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filterOff);
        NotificationHelper.createNotificationChannelsCompleted(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenUnlockReceiver);
        unregisterReceiver(screenOffReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        offVoice = sPrefSETTING.getBoolean("OFF_VOICE", false);
        // Restores the last chosen postpone length; the default of 30 is the first list entry.
        spinner.setSelection(listspiner.indexOf(sPrefSETTING.getInt("PREPLAY_3", 30)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below S the ScreenOn extra is ignored, so any resume with START set plays the alarm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) intent_ScreenOn = true;
        // START is cleared at once, so later resumes (after a dialog, say) do not replay or move
        // the same file again.
        if (intent_ScreenOn && sPrefSETTING.getBoolean("START", false)) {
            runActivity = true;
            SharedPreferences.Editor editor = sPrefSETTING.edit();
            editor.putBoolean("START", false);
            editor.apply();

            text_Browsing.setVisibility(View.GONE);
            sound_Browsing.setVisibility(View.GONE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Example: NEXTFILE "1700000000000.txt" gives exeF ".txt" and a base name of
            // 1700000000000, which is then parsed as the alarm time.
            str_Alarm = sPrefSETTING.getString("NEXTFILE", "");
            String pathfile = PATHFILE.getAbsolutePath() + File.separator + str_Alarm;
            exeF = mFunctionClass.getFileExtension(str_Alarm);

            if (!exeF.equals("")) {
                String noExeFormat = mFunctionClass.getFileNameWithoutExtension(str_Alarm);
                // Repeat rules are keyed by the base name; when ret_Day_Count returns a next time,
                // the file is copied under that name and the rule moves to the new key.
                String repeatRule = sPrefReapet.getString(noExeFormat, null);
                if (repeatRule != null) {
                    String nextTime = mFunctionClass.ret_Day_Count(PATHFILE.getAbsolutePath(), repeatRule, noExeFormat);
                    if (nextTime != null) {
                        try {
                            String nextPathFile = PATHFILE.getAbsolutePath() + File.separator + nextTime + exeF;
                            mFunctionClass.copyFileAlarm(pathfile, nextPathFile);
                            SharedPreferences.Editor reapetEd = sPrefReapet.edit();
                            reapetEd.putString(nextTime, repeatRule);
                            if (sPrefReapet.contains(noExeFormat)) {
                                reapetEd.remove(noExeFormat);
                            }
                            reapetEd.apply();
                        } catch (IOException e) {
                            Toast.makeText(this, "Start Alarm " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                String timeText = "Error";
                try {
                    // The base name is read as epoch milliseconds; a name that is not a number
                    // leaves the text as "Error".
                    long datesLong = Long.parseLong(noExeFormat);
                    Date dates = new Date(datesLong);
                    timeText = mFunctionClass.retStringLocaleTime(dates) + "\n" + mFunctionClass.retStringLocaleDate(dates);
                } catch (NumberFormatException ignored) {
                }

                tv_Time_Alarm.setText(timeText);

                File firedFile = new File(pathfile);
                file_Completed_Reminder = WORKING_FILE.getAbsolutePath() + File.separator + str_Alarm;
                // Rename first; if it fails, copy and delete; if the copy fails too, the file
                // stays in MAlarm and is read from there.
                if (!firedFile.renameTo(new File(file_Completed_Reminder))) {
                    try {
                        mFunctionClass.copyFileAlarm(pathfile, file_Completed_Reminder);
                        firedFile.delete();
                    } catch (IOException ioException) {
                        file_Completed_Reminder = pathfile;
                    }
                }
                // Runs only after the fired file has left MAlarm, and then tells the list screen
                // to refresh.
                mFunctionClass.outList_setAlarm();
                Intent intentUpdate = new Intent("update_alarm_list");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentUpdate);
                palyAlarm();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Still true only when no button was pressed, so the alarm is stored in
        // WITHOUT_ACTION_ALARM and listed in the notification with the earlier missed ones.
        if (runActivity) {
            Map<String, ?> withoutActionMap = sWithoutActionAlarm.getAll();
            List<String> list = new ArrayList<>(withoutActionMap.keySet());
            list.add(str_Alarm);
            SharedPreferences.Editor edit = sWithoutActionAlarm.edit();
            edit.putBoolean(str_Alarm, true);
            edit.apply();
            // Reverse string order puts the largest timestamp first when the names have the same
            // number of digits.
            list.sort(Collections.reverseOrder());
            NotificationHelper.showNotificationCompleted(this, list, mFunctionClass);
        }
        canseltimerVolum();
        canseltimerHelpik();
        // Lets a later resume start an alarm without the ScreenOn extra, as long as START was set
        // again.
        intent_ScreenOn = true;
        stopZvon();
    }

    @Override
    public void onClick(View v) {
        // Each branch clears runActivity first, so the onPause that follows does not report the
        // alarm as missed.
        if (v.getId() == R.id.but_close_alarm) {
            runActivity = false;
            but_Close.setImageResource(R.drawable.but_off_1);
            but_Close.post(this::finish);
        }
        if (v.getId() == R.id.img_activ_anim) {
            runActivity = false;
            // Tapping the bell while its hint is visible saves showHelpKolokol, so palyAlarm never
            // shows the hint again.
            if (tv_Helpik.getVisibility() != View.GONE) {
                SharedPreferences.Editor editor = sPrefSETTING.edit();
                editor.putBoolean("showHelpKolokol", true);
                editor.apply();
            }
            stopZvon();
        }
        if (v.getId() == R.id.ib_replay_1) {
            runActivity = false;
            stopZvon();
            postponeFor(sPrefSETTING.getInt("PREPLAY_1", 5));
        }
        if (v.getId() == R.id.ib_replay_2) {
            runActivity = false;
            stopZvon();
            postponeFor(sPrefSETTING.getInt("PREPLAY_2", 15));
        }
        if (v.getId() == R.id.txt_brows) {
            runActivity = false;
            showContents(false);
        }
        if (v.getId() == R.id.sound_browsing) {
            runActivity = false;
            showContents(true);
        }
        if (v.getId() == R.id.locked_browsing) {
            runActivity = false;
            stopZvon();
            dialogCodeUnlock.show();
        }
    }

    private final BroadcastReceiver screenUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                showButtonBrows();
            }
        }
    };

    /**
     * Ends the activity on screen off, which leads through onPause to stopZvon.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                finish();
            }
        }
    };

    private void showContents(boolean isAudioOnly) {
        stopZvon();
        String title = mFunctionClass.retFormatStr(str_Alarm);
        audioPlayerDialog.updateDemonstrationFile(file_Completed_Reminder, title);
        audioPlayerDialog.show(isAudioOnly);
    }

    /**
     * Does nothing before an alarm started, when exeF is still "", or while a snackbar is showing,
     * which stops a double tap from creating two copies.
     */
    private void postponeFor(int putoff) {
        if (!exeF.equals("")) {
            if (!isShowTvWarn) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, putoff);
                long datesLong = calendar.getTimeInMillis();
                // Example: putoff 15 at 10:00 names the copy with the epoch milliseconds of 10:15
                // plus the same extension, putting it back among the pending reminders.
                String nameF = datesLong + exeF;
                File postponedFile = new File(PATHFILE, nameF);
                String pathF = postponedFile.getAbsolutePath();
                try {
                    mFunctionClass.copyFileAlarm(file_Completed_Reminder, pathF);
                    mFunctionClass.outList_setAlarm();
                    showMessagePostpone(true, getString(R.string.postponed_to) + putoff + getString(R.string.str_minute));
                } catch (IOException ioException) {
                    showMessagePostpone(false, getString(R.string.unexpexterror));
                }
            }
        }
    }

    /**
     * On a successful postpone the activity finishes when the snackbar goes away; on failure it
     * stays open so the user can try again.
     */
    private void showMessagePostpone(boolean bolclose, String bodytext) {
        isShowTvWarn = true;
        // The 500 ms set at the end replaces LENGTH_SHORT.
        Snackbar.make(findViewById(R.id.lay_but_post), bodytext, Snackbar.LENGTH_SHORT).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                isShowTvWarn = false;
                if (bolclose) {
                    finish();
                }
            }
        }).setDuration(500).show();
    }

    private void palyAlarm() {
        // With OFF_VOICE set, the device locked at creation and a PIN saved, only the lock button
        // shows until onPinEntered or an unlock reveals the contents.
        if (offVoice && isKeyguardLocked && !sPrefSETTING.getString("PINPRIVATE", "").isEmpty()) {
            locked_Browsing.setVisibility(View.VISIBLE);
        } else {
            showButtonBrows();
        }
        if (!sPrefSETTING.getBoolean("OFF_SOUND", false)) {
            imageAnimNotif.setImageResource(R.drawable.kolokolhik);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            String userpathsong = sPrefSETTING.getString("PATH_TREK_TO", null);

            // The chosen track is opened once as a test; if MediaPlayer.create returns null, the
            // default ringtone is used instead.
            if (userpathsong != null) {
                alarmSound = Uri.parse(userpathsong);
                if (mediaPlayer_A != null) {
                    mediaPlayer_A.release();
                    mediaPlayer_A = null;
                }
                // Проверка, что выбранный пользователем трек открывается
                mediaPlayer_A = MediaPlayer.create(getApplicationContext(), alarmSound);
                if (mediaPlayer_A == null) {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } else {
                    mediaPlayer_A.release();
                    mediaPlayer_A = null;
                }
            }
            mediaPlayer_A = MediaPlayer.create(getApplicationContext(), alarmSound);
            if (mediaPlayer_A != null) {
                mediaPlayer_A.setLooping(true);
                mediaPlayer_A.start();
                boolean volMax = sPrefSETTING.getBoolean("VolumeLoud", false);
                // VolumeLoud plays at full volume from the start; otherwise playback starts silent
                // and the timer raises it.
                if (volMax) {
                    mediaPlayer_A.setVolume(1.0f, 1.0f);
                } else {
                    mediaPlayer_A.setVolume(0.0f, 0.0f);
                }
                // Play time defaults to 300000 ms (5 minutes). 0 means play until stopped; the
                // timer still runs 15 s to drive the whole ramp, but its finish does not stop
                // playback.
                long shareMiles = sPrefSETTING.getLong("DurationPlay", 300000);
                long durationMiles = shareMiles != 0 ? shareMiles : 15000;
                canseltimerVolum();
                // Kept in an array so the anonymous timer can change it.
                int[] vols = new int[]{2};
                // Плавное нарастание громкости по логарифмической шкале
                volumeTimer = new CountDownTimer(durationMiles, 300) {
                    public void onTick(long millisUntilFinished) {
                        if (!volMax) {
                            // Logarithmic ramp: vols 2 gives about 0.004, 50 gives 0.15, 90 gives
                            // 0.5 and 98 gives 0.85. At 100 the value is infinite, so the check
                            // fails and the volume stays at 0.85. At one step of 2 per 300 ms
                            // tick, 49 ticks take about 15 s.
                            float log = (float) (1 - Math.log(100 - vols[0]) / Math.log(100));
                            if (log < 1) {
                                mediaPlayer_A.setVolume(log, log);
                                vols[0] = vols[0] + 2;
                            }
                        }
                    }

                    public void onFinish() {
                        // A 0 setting leaves the sound looping until stopZvon is called.
                        if (shareMiles != 0) {
                            stopZvon();
                        }
                    }
                };
                volumeTimer.start();
            }
            animator = ObjectAnimator.ofFloat(imageAnimNotif, "rotation", -30f, 30f);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.start();

        } else {
            imageAnimNotif.setImageResource(R.drawable.volume_off_24);
        }

        if (sPrefSETTING.getBoolean("VIBRATE", true)) {
            int vibrateRepeat = sPrefSETTING.getInt("VibratoRepeat", 2);
            // -1 repeats the short pulse every 8 s until stop; any other value plays the long
            // pattern that many times, once.
            if (vibrateRepeat == -1) {
                repeater.start();
            } else {
                repeater.startvibroeffect(vibrateRepeat);
            }
        }
        imageAnimNotif.setVisibility(View.VISIBLE);
        if (!sPrefSETTING.getBoolean("showHelpKolokol", false) && imageAnimNotif.getVisibility() == View.VISIBLE) {
            tv_Time_Alarm.setVisibility(View.INVISIBLE);
            tv_Helpik.setVisibility(View.VISIBLE);
            // Alternates the hint and the time about once a second for 8 s, then leaves the time
            // showing.
            helpTimer = new CountDownTimer(8000, 1000) {
                boolean hintShown = false;

                public void onTick(long millisUntilFinished) {
                    if (!hintShown) {
                        tv_Time_Alarm.setVisibility(View.INVISIBLE);
                        tv_Helpik.setVisibility(View.VISIBLE);
                        hintShown = true;
                    } else {
                        tv_Helpik.setVisibility(View.INVISIBLE);
                        tv_Time_Alarm.setVisibility(View.VISIBLE);
                        hintShown = false;
                    }
                }

                public void onFinish() {
                    visTVTime();
                }
            };
            helpTimer.start();
        }
    }

    private void visTVTime() {
        tv_Helpik.setVisibility(View.GONE);
        tv_Time_Alarm.setVisibility(View.VISIBLE);
    }

    private void showButtonBrows() {
        locked_Browsing.setVisibility(View.GONE);
        // The text and sound buttons appear only for .txt and .3gpp reminders; any other extension
        // shows nothing.
        if (exeF.equals(".3gpp")) {
            sound_Browsing.setVisibility(View.VISIBLE);
        }
        if (exeF.equals(".txt")) {
            String txt = mFunctionClass.loadText(file_Completed_Reminder);
            text_Browsing.setText(txt);
            text_Browsing.setVisibility(View.VISIBLE);
        }
    }

    private void releasePlayer_A() {
        if (mediaPlayer_A != null) {
            mediaPlayer_A.release();
            mediaPlayer_A = null;
        }
        canseltimerVolum();
    }

    private void canseltimerVolum() {
        if (volumeTimer != null) {
            volumeTimer.cancel();
            volumeTimer = null;
        }
    }

    private void canseltimerHelpik() {
        // Restores the time label only when a hint timer existed, so a stop that comes later does
        // not touch it.
        if (helpTimer != null) {
            helpTimer.cancel();
            helpTimer = null;
            visTVTime();
        }
    }

    /**
     * Called from every user action and from onPause; each step checks null or state first, so
     * repeated calls are harmless.
     */
    private void stopZvon() {
        canseltimerHelpik();
        repeater.stop();
        repeater.stopvibroeffect();
        releasePlayer_A();
        if (animator != null) animator.cancel();
        imageAnimNotif.clearAnimation();
        imageAnimNotif.setVisibility(View.INVISIBLE);
        // Lets the screen time out once nothing is ringing.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing home dismisses the alarm, the same as turning the screen off.
        finish();
        super.onUserLeaveHint();
    }

    @Override
    public void onPinEntered(boolean success) {
        // A wrong PIN leaves the contents hidden.
        if (success) {
            showButtonBrows();
        }
    }

    @Override
    public void onDialogClosed() {
    }
}
