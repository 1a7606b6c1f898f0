/*
 * Runs the main screen of a reminder app. The user picks a future moment, then types a note or
 * holds a button to record voice. The note is saved in the planned folder as a file named by that
 * moment's epoch milliseconds plus .txt or .3gpp. The shared Calendar dateAndTime flows through
 * show_SELECT_DT, showDateTime and selectInputMode to the save handlers, which end in
 * animationButtonUp and canselAll. Rearranging an existing reminder reuses this path, with the
 * chosen file held in butOkChange's tag. Countdown timers close idle panels, boolAnimation blocks
 * clicks mid-transition, and dialogWhiteListANDOwerlay asks for missing permissions one dialog at
 * a time.
 */
package ru.fenrivel.remind_task;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as its own click, touch and audio-dialog-close listener, so most buttons share the onClick
 * and onTouch dispatchers below and the preview dialog reports back through onDialogClosed.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AudioPlayerDialog.OnDialogCloseListener {
    ImageButton butSetDate, butSetTime;
    ImageButton but_Setting, basketBut, imageLock, butEntry, butModeInput;
    ImageButton butTime_plus, butDate_plus, butTime_minus, butDate_minus, butPlay, but_Busy_Text;
    ImageButton butOkChange;
    TextView clockDate, tvDate, tvTime, tv_MesageRec, tv_Next;
    TextClock clockTime;
    TextView tvCount_planed, tvCount_completed, tvCount_missed;
    FrameLayout panelBusy;
    LinearLayout cont_Instal_Alarm, panelFun;
    ProgressBar progressBarRec;
    ImageView im_anim_Rec;
    CustomEditText enterText;
    Button butRecordVoice, butChangeTime;
    /**
     * Earliest wall-clock time, in milliseconds, at which a recording counts as long enough to
     * keep; set to press time plus 1000 on ACTION_DOWN and compared in stopingRecord.
     */
    long ticcount;
    /**
     * Finger X at ACTION_DOWN and the latest X during ACTION_MOVE; their difference decides the
     * swipe-to-delete and swipe-to-lock zones.
     */
    float x, mx;
    /**
     * isTouchDel marks the finger as being in the delete zone, and isBlockRecord marks a recording
     * that keeps going after the finger is lifted.
     */
    boolean isTouchDel, isBlockRecord;
    private MediaRecorder mediaRecorder;
    File tempDIR;
    /**
     * Despite the names, these are directories under the app's internal files folder, and each
     * holds one reminder per file.
     */
    File COMPLETED_FILE, MISSED_FILE, PLANNED_FILE;
    FunctionClass mFunctionClass;
    /**
     * countDown3sekTimer closes an invalid selection after 3 s, and otshet15Timer closes an idle
     * input panel after 15 s; the cansel helpers cancel each one and null it.
     */
    CountDownTimer countDown3sekTimer, otshet15Timer;
    /**
     * start_keyboard makes selectInputMode pop up the soft keyboard, warningsizeList stops the
     * full-list warning from returning once dismissed, startwarning marks a permission dialog as
     * pending, and mIsVoiceMode picks voice over text input.
     */
    private boolean start_keyboard, warningsizeList, startwarning, mIsVoiceMode;
    SimpleDateFormat formatTime, dateFormat;
    /**
     * bol_ChangeTime is true while an existing reminder is being moved to a new time, and
     * boolAnimation makes most click handlers ignore taps while a transition plays.
     */
    boolean bol_ChangeTime, boolAnimation;
    AlertDialog alertBack;
    CountDownTimer recordTimer;
    RelativeLayout realProgressBar, relay_Record, but_Planed, but_Compled, but_Missed;
    /**
     * Preferences file "SONGFILE", holding input mode, help-hint, first-start, save-limit and
     * next-alarm keys read throughout this class.
     */
    SharedPreferences sPrefAlarm;

    /**
     * Snapshot of planned file names taken when the selection opens; showDateTime looks up the
     * candidate time in it to detect an occupied slot.
     */
    ArrayList<String> list_ALARM_Planed;
    private AudioPlayerDialog audioPlayerDialog;
    /**
     * The selected reminder moment; its getTimeInMillis value becomes the saved file's name, so
     * two reminders at the same minute would collide.
     */
    Calendar dateAndTime;

    /**
     * Minimum lead time in minutes. In showDateTime, with the clock at 10:00:40, the limit becomes
     * 10:02:00, so 10:02 is accepted and 10:01 is rejected.
     */
    final int ADD_MINUT = 2;

    /**
     * Dismisses the back-press confirmation dialog. canselAll calls it, so a dialog left open when
     * the 15 s timer expires is also closed.
     */
    public void closeAlertDialog() {
        if (alertBack != null && alertBack.isShowing()) {
            alertBack.cancel();
        }
    }

    /**
     * Writes today's date in the locale's SHORT style into the clock label; runs at creation and
     * on every time tick or time change received while resumed.
     */
    private void updateDate() {
        Date date = new Date();
        String dateString = dateFormat.format(date);
        clockDate.setText(dateString);
    }

    /**
     * Binds every view. Nearly all buttons route to onClick, while the record button uses onTouch
     * because recording follows press, drag and release.
     */
    private void initializationView() {
        panelFun = findViewById(R.id.liner_but_fun);
        cont_Instal_Alarm = findViewById(R.id.linear_install_alarm);
        clockDate = findViewById(R.id.clock_date);
        clockTime = findViewById(R.id.clock_time);
        progressBarRec = findViewById(R.id.pb_horizontal);
        im_anim_Rec = findViewById(R.id.yes_rec);
        relay_Record = findViewById(R.id.relay_record);
        tv_Next = findViewById(R.id.tv_nextalarm);
        tvCount_planed = findViewById(R.id.txt_planed);
        tvCount_completed = findViewById(R.id.txt_completed);
        tvCount_missed = findViewById(R.id.txt_missed);
        tvDate = findViewById(R.id.tv_date);
        tvDate.setOnClickListener(this);
        tvTime = findViewById(R.id.tv_time);
        tvTime.setOnClickListener(this);
        tv_MesageRec = findViewById(R.id.tv_mesagerec);
        tv_MesageRec.setSelected(true);
        butRecordVoice = findViewById(R.id.butRec);
        butRecordVoice.setOnTouchListener(this);
        butChangeTime = findViewById(R.id.but_change_time);
        butChangeTime.setOnClickListener(this);
        panelBusy = findViewById(R.id.liner_show_busy);
        butPlay = findViewById(R.id.butPlay);
        butPlay.setOnClickListener(this);
        but_Busy_Text = findViewById(R.id.but_busy_text);
        but_Busy_Text.setOnClickListener(this);
        butOkChange = findViewById(R.id.butOkShange);
        butOkChange.setOnClickListener(this);
        but_Planed = findViewById(R.id.but_planed);
        but_Planed.setOnClickListener(this);
        but_Compled = findViewById(R.id.but_completed);
        but_Compled.setOnClickListener(this);
        but_Missed = findViewById(R.id.but_missed);
        but_Missed.setOnClickListener(this);
        butSetDate = findViewById(R.id.but_date);
        butSetDate.setOnClickListener(this);
        butSetTime = findViewById(R.id.but_time);
        butSetTime.setOnClickListener(this);
        but_Setting = findViewById(R.id.but_setting);
        but_Setting.setOnClickListener(this);
        realProgressBar = findViewById(R.id.real_progres);
        basketBut = findViewById(R.id.korzina);
        basketBut.setOnClickListener(this);
        imageLock = findViewById(R.id.view_lock);
        imageLock.setOnClickListener(this);
        enterText = findViewById(R.id.enter_text);
        // The cursor stays hidden until the field is tapped or selectInputMode focuses it.
        enterText.clearFocus();
        enterText.setCursorVisible(false);
        enterText.setOnClickListener(v -> enterText.setCursorVisible(true));
        butEntry = findViewById(R.id.but_enter);
        butEntry.setOnClickListener(this);
        butModeInput = findViewById(R.id.but_mode_in);
        butModeInput.setOnClickListener(this);
        butTime_plus = findViewById(R.id.time_plus);
        butTime_plus.setOnClickListener(this);
        // A long press on the minute-plus button opens a quick-offset menu, but only while no
        // input panel is open; it first closes any selection.
        butTime_plus.setOnLongClickListener(v -> {
            if (panelFun.getVisibility() == View.INVISIBLE) {
                canselAll();
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, clockTime);
                // Adds eleven entries, +5 through +15, each followed by the localized minute word.
                for (int i = 5; i <= 15; i++) {
                    popupMenu.getMenu().add("+" + i+getString(R.string.str_minute));
                }

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    String title = Objects.requireNonNull(menuItem.getTitle()).toString();
                    int minutes = 0;
                    try {
                        // Reads back the offset by taking the text before the first space and
                        // removing '+'; for a title like "+7 min" the token "+7" gives 7. A token
                        // that is not a number falls to the toast below.
                        minutes = Integer.parseInt(title.split(" ")[0].replace("+", ""));
                        // Restarts from the current moment rather than any earlier selection.
                        // Passing false keeps this computed time, and start_keyboard makes text
                        // mode show the keyboard.
                        dateAndTime = Calendar.getInstance();
                        dateAndTime.add(Calendar.MINUTE, minutes);
                        start_keyboard = true;
                        show_SELECT_DT(false);
                    } catch (NumberFormatException e) {
                        Toast.makeText(MainActivity.this, getString(R.string.er_instal), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                });
                popupMenu.show();
                // The long-press hint shake stops once the menu has been used.
                MYAnimationUtils.stopShakeHelp(butTime_plus);
                mFunctionClass.saveShareHelpPush();
            }
            return true;
        });

        butTime_minus = findViewById(R.id.time_minus);
        butTime_minus.setOnClickListener(this);

        butDate_plus = findViewById(R.id.date_plus);
        butDate_plus.setOnClickListener(this);
        butDate_minus = findViewById(R.id.date_minus);
        butDate_minus.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prepares the helper, the reused preview dialog, the four storage folders, the
        // first-start stamp and the date and time formats, then installs the back handler and the
        // text limits.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFunctionClass = new FunctionClass(getApplicationContext());
        // A single preview dialog is created here and refilled through updateDemonstrationFile
        // before each show, rather than built per preview.
        audioPlayerDialog=new AudioPlayerDialog(this, "", "",getLifecycle(),  this);
        sPrefAlarm = getSharedPreferences("SONGFILE", MODE_PRIVATE);
        // The temp folder holds the in-progress recording "audio.3gpp" until stopingRecord renames
        // it into the planned folder.
        tempDIR = new File(getFilesDir().getAbsolutePath() + "/TempFile");
        if (!tempDIR.exists()) {
            if (!tempDIR.mkdirs()) {
                Toast.makeText(this, getString(R.string.error_create_path), Toast.LENGTH_SHORT).show();
            }
        }
        // Folder creation failure only shows a toast, and startup continues, so later file
        // operations in that folder can fail.
        COMPLETED_FILE = new File(getFilesDir().getAbsolutePath() + "/WorkingA");
        if (!COMPLETED_FILE.exists()) {
            if (!COMPLETED_FILE.mkdirs()) {
                Toast.makeText(this, getString(R.string.error_create_path), Toast.LENGTH_SHORT).show();
            }
        }
        PLANNED_FILE = new File(getFilesDir().getAbsolutePath() + "/MAlarm");
        if (!PLANNED_FILE.exists()) {
            if (!PLANNED_FILE.mkdirs()) {
                Toast.makeText(this, getString(R.string.error_create_path), Toast.LENGTH_SHORT).show();
            }
        }
        MISSED_FILE = new File(getFilesDir().getAbsolutePath() + "/MissedA");
        if (!MISSED_FILE.exists()) {
            if (!MISSED_FILE.mkdirs()) {
                Toast.makeText(this, getString(R.string.error_create_path), Toast.LENGTH_SHORT).show();
            }
        }
        initializationView();

        // A stored 0 (the default) means no start date yet, so the install moment is written once
        // and kept across later launches.
        if (sPrefAlarm.getLong("StartWorkDate", 0) == 0) {
            SharedPreferences.Editor editor = sPrefAlarm.edit();
            long dt = new Date().getTime();
            editor.putLong("StartWorkDate", dt);
            editor.apply();
        }

        // Follows the system 12/24-hour setting; with the 12-hour pattern, 14:05 is shown as
        // "02:05 PM" in an English locale.
        if (DateFormat.is24HourFormat(this)) {
            formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            formatTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }
        dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());

        updateDate();

        //BACK
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (panelFun.getVisibility() == View.VISIBLE) {
                    if (mediaRecorder != null && isBlockRecord) {
                        // Pausing keeps the recorded audio. The record countdown is cancelled here
                        // and rebuilt from the progress bar if the user continues.
                        mediaRecorder.pause();
                        recordTimer.cancel();
                        canselOtshet15Taymer();
                        // If neither button is pressed within 15 s, the timer's onFinish calls
                        // canselAll, which cancels this non-cancelable dialog through
                        // closeAlertDialog.
                        start15sekTimer(getString(R.string._pause));
                        butRecordVoice.setText(R.string._pause);
                        alertBack = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.pause_rec)
                                .setMessage(R.string.otm_record)
                                .setIcon(R.drawable.ic_ahtung)
                                .setCancelable(false)
                                .setPositiveButton(R.string.strnext, (dialog, which) -> {
                                    canselOtshet15Taymer();
                                    // The progress bar holds whole seconds left, so a value of 42
                                    // restarts the record countdown at 42000 ms.
                                    long tic = progressBarRec.getProgress() * 1000L;
                                    startTimerRecord(tic);
                                    mediaRecorder.resume();
                                    recordTimer.start();
                                    butRecordVoice.setText(R.string.retention);
                                    tv_MesageRec.setText(getString(R.string.str_record));
                                })
                                .setNegativeButton(R.string.canseled, (dialog, which) -> canselRecordAlarm())
                                .show();
                    } else {
                        // The prompt appears only when some text has been typed; an empty field
                        // closes silently in the branch below.
                        if (enterText.getVisibility() == View.VISIBLE && enterText.length()!=0) {
                            canselOtshet15Taymer();
                            start15sekTimer(getString(R.string._pause));
                            alertBack = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.pause_entertext)
                                    .setMessage(R.string.cans_entertext)
                                    .setIcon(R.drawable.ic_ahtung)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.strnext, (dialog, which) -> {
                                        canselOtshet15Taymer();
                                        puskTimercd();
                                        tv_MesageRec.setText(getString(R.string.hinttext));
                                    })
                                    .setNegativeButton(R.string.canseled, (dialog, which) -> {
                                        resetPanFun();
                                        canselAll();
                                    })
                                    .show();
                        } else {
                            // Leaving rearrange mode here keeps onResume and puskTimercd from
                            // treating the next session as a rearrange.
                            bol_ChangeTime = false;
                            resetPanFun();
                            canselAll();
                        }
                    }
                } else if (tvTime.getVisibility() == View.VISIBLE || tvDate.getVisibility() == View.VISIBLE) {
                    canselAll();
                } else {
                    // Sends the task back instead of finishing, so this activity and its state
                    // stay alive.
                    moveTaskToBack(true);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Any edit stops the idle countdown, and afterTextChanged restarts it, so the 15 s count
        // runs from the last keystroke.
        enterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                canselOtshet15Taymer();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strSim = s.toString();
                // Caps input at 3 lines and 100 characters. When a limit is hit, the last
                // character is dropped, which triggers this watcher again, the cursor is put back
                // at the edit position and the field shakes.
                if (enterText.getLineCount() > 3 || strSim.length() > 100) {
                    enterText.setText(strSim.substring(0, strSim.length() - 1));
                    enterText.setSelection(start);
                    canselOtshet15Taymer();
                    MYAnimationUtils.shakeEdit(enterText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The save button appears only while the field holds text.
                if (Objects.requireNonNull(enterText.getText()).length() > 0) {
                    butEntry.setVisibility(View.VISIBLE);
                } else {
                    butEntry.setVisibility(View.GONE);
                }
                puskTimercd();
            }
        });

    }

    /**
     * Refreshes the next-alarm title and the counters when another part of the app sends the local
     * broadcast "update_alarm_list"; it is registered in onStart and removed in onStop.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("update_alarm_list")) {
                        updateAlarmList();
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("update_alarm_list"));
        // Each start resets the selection to now and closes every panel, so no half-finished input
        // survives a trip away from the screen.
        dateAndTime = Calendar.getInstance();
        canselAll();
        mIsVoiceMode = sPrefAlarm.getBoolean("MODE_INPUT", false);
        // The permission walkthrough runs only once a "NEXTFILE" entry exists in preferences and
        // no permission dialog is already pending.
        if (sPrefAlarm.contains("NEXTFILE") && !startwarning) {
            dialogWhiteListANDOwerlay();
        }
        warningFullCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Keeps the date label current across minute ticks, manual clock changes and time-zone
     * changes.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDate();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        // ACTION_TIME_TICK is delivered only to receivers registered in code, which is why this
        // filter is registered here and removed in onPause.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeChangeReceiver, intentFilter);
        // In rearrange mode the list result has already opened the selection, so the list refresh
        // and the hint message are skipped to keep that state.
        if (!bol_ChangeTime) {
            outSpisokAlarm();
            startMesssageAnimation(getString(R.string.messettime), R.drawable.frame_gradient, true);
        }
        // The settings button was hidden when a list screen was launched and is shown again here.
        but_Setting.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(timeChangeReceiver);
        // Leaving the screen mid-recording discards the audio if the finger was in the delete
        // zone; otherwise stopingRecord keeps it if it was long enough.
        if (isTouchDel) {
            canselRecordAlarm();
        } else {
            stopingRecord();
        }
        resetPanFun();
        canselAll();
    }

    /**
     * The list screen returns the folder, the file name and an origin marker for the reminder to
     * rearrange. Rearrange mode starts with the time preset to three minutes ahead.
     */
    ActivityResultLauncher<Intent> list_ActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        bol_ChangeTime = true;
                        String path = result.getData().getStringExtra("change_path");
                        String sFile = result.getData().getStringExtra("change_file");
                        String planed = result.getData().getStringExtra("bol_planed");
                        // Order matters: readers index this array as [0] folder, [1] file name,
                        // [2] origin ("planed" means move, anything else means copy).
                        String[] strArr = new String[]{path, sFile, planed};
                        // The view tag carries the rearranged file between this callback,
                        // selectInputMode, the preview button and the confirm button until confirm
                        // clears it.
                        butOkChange.setTag(strArr);
                        dateAndTime = Calendar.getInstance();
                        dateAndTime.add(Calendar.MINUTE, 3);
                        show_SELECT_DT(false);
                    }
                }
            });

    @Override
    public void onClick(View v) {
        // Every id check runs in sequence, but ids are distinct, so one click matches at most one
        // branch.
        if (v.getId() == R.id.korzina) {
            // Trash and lock act only on a recording that was locked by swiping, with the recorder
            // alive and no transition running.
            if (isBlockRecord && mediaRecorder != null && !boolAnimation) {
                canselRecordAlarm();
            }
        }
        if (v.getId() == R.id.view_lock) {
            if (isBlockRecord && mediaRecorder != null && !boolAnimation) {
                stopingRecord();
            }
        }

        if (v.getId() == R.id.butPlay) {
            // Rebuilds the name of the reminder that occupies the selected slot from the same
            // milliseconds-plus-extension scheme used when saving.
            long tic = dateAndTime.getTimeInMillis();
            String sRec = tic + ".3gpp";
            showContentReminder(PLANNED_FILE + File.separator + sRec, sRec, getString(R.string.er_time), true);
        }
        if (v.getId() == R.id.but_busy_text) {
            canselOtshet15Taymer();
            long tics = dateAndTime.getTimeInMillis();
            String sTics = tics + ".txt";
            showContentReminder(PLANNED_FILE + File.separator + sTics, sTics, getString(R.string.er_time), false);
        }
        // Saves typed text as "<millis>.txt" in the planned folder. If that name already exists or
        // cannot be created, nothing happens and the panel stays open.
        if (v.getId() == R.id.but_enter) {
            if (!boolAnimation) {
                long tic = dateAndTime.getTimeInMillis();
                String sTics = String.valueOf(tic) + ".txt";
                String sterText = Objects.requireNonNull(enterText.getText()).toString();
                try {
                    File file = new File(PLANNED_FILE, sTics);
                    if (!file.exists()) {
                        if (file.createNewFile()) {
                            // The try-with-resources closes the writer before the helper and the
                            // animation run, so the file is complete when they do.
                            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                                writer.write(sterText);
                            }
                            mFunctionClass.outList_setAlarm();
                            hideKlava();
                            animationButtonUp('T');
                        }
                    }
                } catch (IOException e) {
                    resetPanFun();
                    canselAll();
                    Toast.makeText(this, R.string.er_createfile, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Previews the reminder being rearranged; its extension picks the voice player for .3gpp
        // or the text view for .txt.
        if (v.getId() == R.id.but_change_time) {
            if (!boolAnimation) {
                if (butOkChange.getTag() != null) {
                    canselOtshet15Taymer();
                    String[] sM = (String[]) butOkChange.getTag();
                    String sFile = sM[1];
                    String sub = sFile.substring(sFile.lastIndexOf("."));
                    String pathAL = sM[0];
                    String sSource = pathAL + File.separator + sFile;
                    if (sub.equalsIgnoreCase(".3gpp")) {
                        showContentReminder(sSource, sFile, getString(R.string.str_rearang), true);
                    } else if (sub.equalsIgnoreCase(".txt")) {
                        showContentReminder(sSource, sFile, getString(R.string.str_rearang), false);
                    }
                }
            }
        }

        // Confirms a rearrange. The target keeps the source extension but takes the new time as
        // its name. For source "500.txt" and new time 900, the target is "900.txt" in the planned
        // folder.
        if (v.getId() == R.id.butOkShange) {
            if (!boolAnimation) {
                if (butOkChange.getTag() != null) {

                    String[] sM = (String[]) butOkChange.getTag();

                    String sFile = sM[1];
                    String sub = sFile.substring(sFile.lastIndexOf("."));
                    String sPath = sM[0];

                    File fileSource = new File(sPath, sFile);
                    long tic = dateAndTime.getTimeInMillis();
                    String sTics = tic + sub;
                    File fileTarget = new File(PLANNED_FILE, sTics);
                    String where = sM[2];

                    // A planned reminder is moved, so it disappears from its old slot; reminders
                    // from the completed or missed lists are copied and stay where they were.
                    if (where.equalsIgnoreCase("planed")) {
                        if (fileSource.renameTo(fileTarget)) {
                            // Repeat settings are keyed by the file name without its extension, so
                            // the entry is re-keyed from the old id to the new millis to follow
                            // the moved file.
                            String idRemind = sFile.substring(0, sFile.lastIndexOf("."));
                            SharedPreferences reapetPreferences = getSharedPreferences("REAPET_ALARM", Context.MODE_PRIVATE);
                            String savSet = reapetPreferences.getString(idRemind, null);
                            if (savSet != null) {
                                SharedPreferences.Editor editor = reapetPreferences.edit();
                                editor.remove(idRemind);
                                editor.putString(String.valueOf(tic), savSet);
                                editor.apply();
                             }
                            animationButtonUp('R');
                        } else {
                            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            mFunctionClass.copyFileAlarm(fileSource.getAbsolutePath(), fileTarget.getAbsolutePath());
                            animationButtonUp('R');
                        } catch (IOException e) {
                            Toast.makeText(this, "Error copy "+e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The tag is cleared whether or not the move or copy succeeded, so a failed
                    // confirm must be restarted from the list.
                    butOkChange.setTag(null);
                } else {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Settings open only when no input panel is showing; on return,
        // settingActivityResultLauncher re-runs the permission walkthrough.
        if (v.getId() == R.id.but_setting) {
            if (panelFun.getVisibility() == View.INVISIBLE) {
                canselAll();
                Intent settingIntent = new Intent(this, SettingActivity.class);
                settingActivityResultLauncher.launch(settingIntent);
            }

        }
        ////////////////////////КНОПКИ СПИСКИ//////////////////////////
        if (v.getId() == R.id.but_planed) {
            // Each list screen gets its name and its folder path. The settings button hides until
            // onResume shows it again.
            if (panelFun.getVisibility() == View.INVISIBLE) {
                canselAll();
                Intent list = new Intent(this, ListAlarmActivity.class);
                list.putExtra("name_list", "PLANED");
                list.putExtra("file_path", PLANNED_FILE.getAbsolutePath());
                list_ActivityResultLauncher.launch(list);
                but_Setting.setVisibility(View.GONE);
             }
        }
        if (v.getId() == R.id.but_completed) {
            if (panelFun.getVisibility() == View.INVISIBLE) {
                canselAll();
                Intent list = new Intent(this, ListAlarmActivity.class);
                list.putExtra("name_list", "COMPLETED");
                list.putExtra("file_path", COMPLETED_FILE.getAbsolutePath());
                list_ActivityResultLauncher.launch(list);
                but_Setting.setVisibility(View.GONE);
            }
        }
        if (v.getId() == R.id.but_missed) {
            if (panelFun.getVisibility() == View.INVISIBLE) {
                canselAll();
                Intent list = new Intent(this, ListAlarmActivity.class);
                list.putExtra("name_list", "MISSED");
                list.putExtra("file_path", MISSED_FILE.getAbsolutePath());
                list_ActivityResultLauncher.launch(list);
                but_Setting.setVisibility(View.GONE);
            }
        }
        ///////////////////////////////////////////////////////////
        /////////////КНОПКИ УСТАНОВИТЬ ДАТУ ВРЕМЯ/////////////////
        if (v.getId() == R.id.but_date) {
            // Pickers are ignored while a transition runs, so dateAndTime cannot change under a
            // running animation.
            if (!boolAnimation) {
                setDate();
            }
        }
        if (v.getId() == R.id.but_time) {
            if (!boolAnimation) {
                setTime();
            }
        }
        // When no selection is showing, the call opens it at the current moment first. isChangeDT
        // then refuses any step that would land inside the two-minute lead, and the button shakes
        // instead.
        if (v.getId() == R.id.time_plus) {
            if (!boolAnimation) {
                show_SELECT_DT(true);
                // A refused step leaves dateAndTime unchanged; start_keyboard is cleared on
                // accepted steps so repeated taps don't pop up the keyboard.
                if (isChangeDT("+t")) {
                    dateAndTime.add(Calendar.MINUTE, 1);
                    start_keyboard = false;
                    showDateTime();
                } else {
                    MYAnimationUtils.shakeIMB(butTime_plus);
                }
            }
        }
        if (v.getId() == R.id.time_minus) {
            if (!boolAnimation) {
                show_SELECT_DT(true);
                if (isChangeDT("-t")) {
                    dateAndTime.add(Calendar.MINUTE, -1);
                    start_keyboard = false;
                    showDateTime();
                } else {
                    MYAnimationUtils.shakeIMB(butTime_minus);
                }
            }
        }
        if (v.getId() == R.id.date_plus) {
            if (!boolAnimation) {
                show_SELECT_DT(true);
                if (isChangeDT("+d")) {
                    dateAndTime.add(Calendar.DAY_OF_MONTH, 1);
                    start_keyboard = false;
                    showDateTime();
                } else {
                    MYAnimationUtils.shakeIMB(butDate_plus);
                }
            }
        }
        if (v.getId() == R.id.date_minus) {
            if (!boolAnimation) {
                show_SELECT_DT(true);
                if (isChangeDT("-d")) {
                    dateAndTime.add(Calendar.DAY_OF_MONTH, -1);
                    start_keyboard = false;
                    showDateTime();
                } else {
                    MYAnimationUtils.shakeIMB(butDate_minus);
                }
            }
        }
        // Switching between voice and text is allowed only when no recorder exists and nothing is
        // locked, so a recording is never orphaned by the switch.
        if (v.getId() == R.id.but_mode_in) {
            if (mediaRecorder == null && !isBlockRecord) {
                if (!boolAnimation) {
                    canselOtshet15Taymer();
                    mIsVoiceMode = !mIsVoiceMode;
                    selectInputMode();
                }
            }
        }
    }

    /**
     * Opens the shared preview dialog for the given file and pauses the idle countdown meanwhile;
     * onDialogClosed restarts it. The message is shown under the selection while the preview is
     * open.
     */
    private void showContentReminder(String pathFile, String iconFile, String messegeOk, boolean isVoice) {
        canselOtshet15Taymer();
        tv_MesageRec.setText(messegeOk);
        String sId = mFunctionClass.retFormatStr(iconFile);
        audioPlayerDialog.updateDemonstrationFile(pathFile, sId);
        audioPlayerDialog.show(isVoice);
    }

    /**
     * Returns whether one step of the given kind keeps the selection after now plus ADD_MINUT.
     * While no panel is open, every step is allowed, and showDateTime then reports a past time.
     */
    private boolean isChangeDT(String action) {
        if (panelFun.getVisibility() == View.INVISIBLE) {
            return true;
        }

        Calendar timeNext = Calendar.getInstance();
        Calendar mCalGood = Calendar.getInstance();
        mCalGood.setTime(dateAndTime.getTime());
        // Unlike showDateTime, seconds are not zeroed here. At 10:01:30 the limit is 10:03:30, so
        // stepping 10:04 down to 10:03 is refused.
        timeNext.add(Calendar.MINUTE, ADD_MINUT);

        switch (action) {
            case "+t":
                mCalGood.add(Calendar.MINUTE, 1);
                break;
            case "-t":
                mCalGood.add(Calendar.MINUTE, -1);
                break;
            case "+d":
                mCalGood.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case "-d":
                mCalGood.add(Calendar.DAY_OF_MONTH, -1);
                break;
        }
        // An unknown action leaves the copy unchanged, so the result only says whether the current
        // selection already clears the limit.
        return mCalGood.after(timeNext);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                mx = event.getX();
                float currentX = mx - x;
                // Down at x=300 and moved to 240 gives -60, which is the delete zone; moved to 360
                // gives +60, which locks.
                if (currentX <= -50) {
                    tv_MesageRec.setText(R.string.uptocansel);
                    isTouchDel = true;
                    basketBut.setImageResource(R.drawable.delete_24_pre);
                    basketBut.clearAnimation();
                } else {
                    if (currentX >= 50) {
                        isBlockRecord = true;
                        tv_MesageRec.setText(R.string.uptoblock);
                        imageLock.setImageResource(R.drawable.unlockpre);
                        imageLock.clearAnimation();
                    } else {
                        tv_MesageRec.setText(getString(R.string.str_record));
                        isTouchDel = false;
                        basketBut.setImageResource(R.drawable.delete_forever_24);
                        startAnim_Basket();
                        imageLock.setImageResource(R.drawable.unlock);
                        startAnim_Lock();
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL is treated like lifting the finger, so a gesture taken away by the
                // system still finishes the recording one way or another.
                if (isTouchDel) {
                    isTouchDel = false;
                    canselRecordAlarm();
                } else {
                    // A locked recording keeps running after release; the lock icon becomes the
                    // save button and the trash becomes tappable through onClick.
                    if (isBlockRecord) {
                        imageLock.setImageResource(R.drawable.alarm_check);
                        basketBut.clearAnimation();
                        basketBut.setImageResource(R.drawable.delete_click);
                        tv_MesageRec.setText(getString(R.string.str_record));
                        butRecordVoice.setText(R.string.retention);
                        butRecordVoice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock, 0);
                    } else if (mediaRecorder != null) {
                        stopingRecord();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                canselOtshet15Taymer();
                x = event.getX();
                mx = 0;
                // A new recording starts only if none is active. The one-second minimum is
                // measured from this press.
                if (mediaRecorder == null && !isBlockRecord) {
                    ticcount = System.currentTimeMillis() + 1000L;
                    isTouchDel = false;
                    isBlockRecord = false;
                    startingRecord();
                }

        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs alongside this listener.
        return false;
    }

    /**
     * Records AMR narrow-band audio from the microphone into the temp file, replacing any previous
     * take. It shows the trash and lock targets and caps the take at 60 s. Any failure in setup
     * only shows a toast.
     */
    private void startingRecord() {
        try {
            releaseRecorder();
            String path = tempDIR.getAbsolutePath() + File.separator + "audio.3gpp";
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Cancelling the 3 s timer keeps an earlier invalid-time countdown from closing the
            // screen mid-recording.
            cansel3sekTimer();
            butModeInput.setVisibility(View.INVISIBLE);
            imageLock.setVisibility(View.VISIBLE);
            basketBut.setVisibility(View.VISIBLE);
            startAnim_Basket();
            startAnim_Lock();
            startTimerRecord(60000L);
            tv_MesageRec.setText(getString(R.string.str_record));
        } catch (Exception e) {
            Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    private void startAnim_Basket() {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.swanim_left);
        basketBut.startAnimation(animation);
    }

    private void startAnim_Lock() {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.swanim_right);
        imageLock.startAnimation(animation);
    }

    /**
     * Counts down the recording in one-second ticks, showing seconds left as text and progress.
     * The bar tint changes below 15 s and again below 7 s. Reaching zero saves through
     * stopingRecord.
     */
    private void startTimerRecord(long tics) {

        TextView recinfo = findViewById(R.id.txt_progress);
        realProgressBar.setVisibility(View.VISIBLE);
        // A one-element array gives the anonymous timer a mutable slot for the current second.
        final int[] progreesRec = new int[1];
        recordTimer = new CountDownTimer(tics, 1000) {
            public void onTick(long millisUntilFinished) {

                // The cast applies before the division; 42350 ms left gives 42, which always fits
                // in an int for takes of up to 60 s.
                progreesRec[0] = (int) millisUntilFinished / 1000;
                String stMes = String.valueOf(progreesRec[0]);
                if (millisUntilFinished < 15000 && millisUntilFinished > 7000) {
                    progressBarRec.setProgressTintList(ColorStateList.valueOf(getColor(R.color.background_prom)));
                } else if (millisUntilFinished < 7000) {
                    progressBarRec.setProgressTintList(ColorStateList.valueOf(getColor(R.color.colorRecord)));
                }

                recinfo.setText(stMes);
                progressBarRec.setProgress(progreesRec[0]);
            }

            public void onFinish() {
                stopingRecord();
            }
        }.start();

    }

    /**
     * Stops and saves the current take. It does nothing beyond the UI reset when no recorder
     * exists, so calling it again after a save is harmless.
     */
    private void stopingRecord() {
        isBlockRecord = false;
        resetPanFun();
        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured;
                // this is ignored and the length check below decides the outcome.
                mediaRecorder.stop();
            } catch (RuntimeException ignored) {
            }
            releaseRecorder();
            File file = new File(tempDIR, "audio.3gpp");
            long nowTics = System.currentTimeMillis();

            // With a press at t=1000 ms, ticcount is 2000; a release at 1800 is too short and the
            // temp file is deleted with the minimum-length message.
            if (nowTics > ticcount) {
                long tic = dateAndTime.getTimeInMillis();
                String newFileName = tic + ".3gpp";
                if (file.exists()) {
                    // The rename moves the take to "<millis>.3gpp" in the planned folder, using
                    // the selected moment as in text saves.
                    if (file.renameTo(new File(PLANNED_FILE.getAbsolutePath(), newFileName))) {
                        animationButtonUp('A');

                    } else {
                        toastError(file, R.string.er_rec);
                    }
                } else {
                    toastError(file, R.string.er_createfile);
                }

            } else {
                toastError(file, R.string.minrec);
            }
        }
    }

    /**
     * Abandons the session and deletes the given file. The message toast appears only if the
     * deletion succeeded.
     */
    private void toastError(File file, int str) {
        resetPanFun();
        canselAll();
        if (file.delete()) {
            Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts the idle countdown with the hint for the current mode: rearrange first, then voice,
     * then text.
     */
    private void puskTimercd() {
        if (bol_ChangeTime) {
            start15sekTimer(getString(R.string.str_rearang));
        } else if (mIsVoiceMode) {
            start15sekTimer(getString(R.string.voicerem));
        } else {
            start15sekTimer(getString(R.string.hinttext));
        }
    }

    /**
     * Shows the given message and a countdown text in turn on alternate ticks. When 15 s pass with
     * no input, it leaves rearrange mode and closes everything.
     */
    private void start15sekTimer(String mes) {
        // The two timers never run together: starting this one cancels the 3 s timer.
        cansel3sekTimer();
        final int[] trig = new int[1];
        otshet15Timer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {

                if (trig[0] == 0) {
                    tv_MesageRec.setText(mes);
                    trig[0] = 1;
                } else {
                    String stMes = getString(R.string.mes_cans_rec) + millisUntilFinished / 1000;
                    tv_MesageRec.setText(stMes);
                    trig[0] = 0;
                }
            }

            public void onFinish() {
                bol_ChangeTime = false;
                resetPanFun();
                canselAll();
            }
        }.start();
    }

    /**
     * Gives the user 3 s to correct an invalid time before the selection closes; the ticks carry
     * no work.
     */
    private void start3sekTimer() {
        countDown3sekTimer = new CountDownTimer(3000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                canselAll();
            }
        }.start();
    }

    /**
     * Lays out the input panel. Rearrange mode shows the stored file's label, type icon and
     * confirm button instead of inputs. Otherwise it shows text or voice input, and voice needs
     * the microphone permission.
     */
    private void selectInputMode() {
        if (bol_ChangeTime) {
            if (butOkChange.getTag() != null) {
                butModeInput.setVisibility(View.GONE);
                enterText.setVisibility(View.GONE);
                butRecordVoice.setVisibility(View.GONE);
                // The tag must hold the array built by the list result; without it only an error
                // toast appears and the panel stays closed.
                String[] strM = (String[]) butOkChange.getTag();
                String sSource = strM[1];
                String sExs = sSource.substring(sSource.lastIndexOf("."));
                if (sExs.equalsIgnoreCase(".txt")) {
                    butChangeTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.text_assignment_24, 0, 0, 0);
                } else if (sExs.equalsIgnoreCase(".3gpp")) {
                    butChangeTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_voice_small, 0, 0, 0);
                }
                String stDel = mFunctionClass.retFormatStr(sSource);
                butChangeTime.setText(stDel);
                butChangeTime.setVisibility(View.VISIBLE);
                butOkChange.setVisibility(View.VISIBLE);
                panelFun.setVisibility(View.VISIBLE);
                puskTimercd();
            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            butOkChange.setVisibility(View.GONE);
            butChangeTime.setVisibility(View.GONE);
            butModeInput.setVisibility(View.VISIBLE);
            if (mIsVoiceMode) {
                // Without permission, the system request runs and the panel stays hidden;
                // requestPermRecord handles the answer.
                if (hasRecordPermissions()) {
                    butModeInput.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_keyboard));
                    enterText.setVisibility(View.GONE);
                    butEntry.setVisibility(View.GONE);
                    butRecordVoice.setVisibility(View.VISIBLE);
                    hideKlava();
                    writeResultShare(true);
                    puskTimercd();
                } else {
                    requestPermRecord.launch(Manifest.permission.RECORD_AUDIO);
                }
            } else {
                butModeInput.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_voice));
                butRecordVoice.setVisibility(View.GONE);
                enterText.setVisibility(View.VISIBLE);
                // The keyboard pops up only when the selection was opened from a picker or the
                // quick menu. The 350 ms delay gives the field time to become visible and focused.
                if (start_keyboard) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(enterText, InputMethodManager.SHOW_IMPLICIT);
                    }, 350);
                }
                enterText.requestFocus();
                enterText.setCursorVisible(true);
                if (Objects.requireNonNull(enterText.getText()).length() > 0) {
                    butEntry.setVisibility(View.VISIBLE);
                } else {
                    butEntry.setVisibility(View.GONE);
                }
                writeResultShare(false);
                puskTimercd();
            }
        }
    }

    /**
     * Makes the panel visible and remembers the chosen mode, so onStart restores it next time.
     */
    private void writeResultShare(boolean isVoice) {
        butModeInput.setVisibility(View.VISIBLE);
        panelFun.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = sPrefAlarm.edit();
        editor.putBoolean("MODE_INPUT", isVoice);
        editor.apply();
    }

    public boolean hasRecordPermissions() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On grant, the confirmation dialog's OK turns voice mode on. On denial, the app falls back to
     * text mode, saves that choice, closes the panel and explains or points to app settings.
     */
    ActivityResultLauncher<String> requestPermRecord = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {
        if (result) {
            dialogOKMicrofon();
        } else {
            mIsVoiceMode = false;
            writeResultShare(false);
            resetPanFun();
            canselAll();
            permisDialogRecord();
        }
    });

    private void permisDialogRecord() {
        // The rationale flag is false both before any request and after a permanent denial; here
        // it follows a denial, so false leads to the app-settings offer.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setMessage(getString(R.string.t_premMic))
                    .setPositiveButton(R.string.butok, null)
                    .show();
        } else {
            openAppSettings();
        }
    }

    /**
     * Opens this app's system details page; on return, audioActivityResultLauncher re-checks the
     * microphone permission.
     */
    private void openAppSettings() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setIcon(R.drawable.ic_info)
                .setCancelable(false)
                .setMessage(R.string.mes_appsetting)
                .setPositiveButton(R.string.open_setting, (dialogInterface, i) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    audioActivityResultLauncher.launch(intent);
                })
                .setNegativeButton(R.string.canseled, null)
                .show();
    }

    private void dialogOKMicrofon() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_info)
                .setTitle(R.string.yes_microfon)
                .setMessage(R.string.aga_micr)
                .setPositiveButton(R.string.butok, (dialog, which) -> mIsVoiceMode = true)
                .show();
    }

    /**
     * After the settings page, a granted permission confirms voice mode; otherwise a help dialog
     * offers another system request.
     */
    ActivityResultLauncher<Intent> audioActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    dialogOKMicrofon();
                } else {
                    showHelp_permis();
                }
            });

    private void showHelp_permis() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setIcon(R.drawable.ic_info)
                .setMessage(R.string.t_premMic)
                .setPositiveButton(R.string.butok, (dialog, which) -> requestPermRecord.launch(Manifest.permission.RECORD_AUDIO))
                .setNegativeButton(R.string.canseled, null)
                .show();
    }

    /**
     * Each walkthrough step clears the pending flag on return. Success shows a snackbar and moves
     * to the next missing item; failure offers a retry dialog.
     */
    ActivityResultLauncher<Intent> whiteActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                startwarning = false;
                if (mFunctionClass.hasWhiteList()) {
                    snake_ok_Permis();
                } else {
                    dialog_no_all_permis();
                }
            });

    ActivityResultLauncher<Intent> overlayActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                startwarning = false;
                if (mFunctionClass.hasOwerlay()) {
                    snake_ok_Permis();
                } else {
                    dialog_no_all_permis();
                }
            });

    ActivityResultLauncher<Intent> sheduleexactActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                startwarning = false;
                if (mFunctionClass.hasSheduleAlarm()) {
                    snake_ok_Permis();
                } else {
                    dialog_no_all_permis();
                }
            });

    /**
     * Returning from the help screen leads to the warning only while the "FON_DA" preference is
     * still false.
     */
    ActivityResultLauncher<Intent> huaweiActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (!sPrefAlarm.getBoolean("FON_DA", false)) {
                    startwarning = false;
                    dialog_no_all_permis();
                }
            });

    /**
     * Asks for at most one missing item per call, in order: exact alarms on Android 12+,
     * battery-optimization exemption, overlay, then background start. startwarning keeps a second
     * dialog from stacking; each step's result re-enters here.
     */
    private void dialogWhiteListANDOwerlay() {
        if (!startwarning) {
            // Exact-alarm access exists as a separate setting only from API 31, so older devices
            // skip straight to the battery check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !mFunctionClass.hasSheduleAlarm()) {
                startwarning=true;
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_ahtung)
                        .setTitle(R.string.help_white_overlay)
                        .setMessage(R.string.txt_shed_alarm)
                        .setCancelable(false)
                        .setPositiveButton(R.string.butok, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            sheduleexactActivityResultLauncher.launch(intent);
                        })
                        .show();
            } else if (!mFunctionClass.hasWhiteList()){
                startwarning = true;
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_ahtung)
                        .setTitle(R.string.help_white_overlay)
                        .setMessage(getString(R.string.off_opt_battarey)+"\n"+getString(R.string.help_white))
                        .setCancelable(false)
                        .setPositiveButton(R.string.butok, (dialog, which) -> whiteActivityResultLauncher.launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                        .show();
            }
            else if (!mFunctionClass.hasOwerlay()) {
                startwarning = true;
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_ahtung)
                        .setTitle(R.string.help_white_overlay)
                        .setMessage(R.string.info_permis_overlay)
                        .setCancelable(false)
                        .setPositiveButton(R.string.butok, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            overlayActivityResultLauncher.launch(intent);
                        })
                        .show();
            }
            else if (!sPrefAlarm.getBoolean("FON_DA", false)) {
                startwarning=true;
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                if (manufacturer.equals("huawei")) {
                    openHelpActivity(manufacturer);
                }
                if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setIcon(R.drawable.ic_ahtung)
                            .setTitle(R.string.help_white_overlay)
                            .setMessage(R.string.info_avtostart)
                            .setCancelable(false)
                            .setPositiveButton(R.string.butok, (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                                // If the vendor screen is absent, launch throws and the help
                                // screen opens instead.
                                try {
                                    xiaomiActivityResultLauncher.launch(intent);
                                } catch (Exception e) {
                                    openHelpActivity(manufacturer);
                                }
                            })
                            .show();
                }
            }
            // Runs after whichever step was chosen, so on Android 13+ a missing notification
            // permission is requested on every pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3210);
                }
            }
        }
    }

    /**
     * After the vendor autostart screen closes, the help screen opens for that manufacturer.
     */
    ActivityResultLauncher<Intent> xiaomiActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> openHelpActivity("xiaomi")
    );

    /**
     * Passes the manufacturer string to the help screen; its result is handled by
     * huaweiActivityResultLauncher.
     */
    private void openHelpActivity(String manufacturer) {
        Intent huaweiIntent = new Intent(this, HelpFonActivity.class);
        huaweiIntent.putExtra("MANUFACTURER", manufacturer);
        huaweiActivityResultLauncher.launch(huaweiIntent);
    }

    private void snake_ok_Permis() {
        // Confirms the granted item, then immediately checks for the next one.
        Snackbar.make(panelFun, getString(R.string.permis_alarm), Snackbar.LENGTH_LONG).show();
        dialogWhiteListANDOwerlay();
    }

    ActivityResultLauncher<Intent> settingActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                startwarning = false;
                dialogWhiteListANDOwerlay();
            });

    /**
     * OK re-runs the walkthrough; the caller has already cleared startwarning, so the next dialog
     * can appear.
     */
    private void dialog_no_all_permis() {
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(R.drawable.ic_ahtung)
                .setTitle(R.string.ahtung)
                .setMessage(R.string.no_all_permis)
                .setPositiveButton(R.string.butok, (dialog, which) -> dialogWhiteListANDOwerlay())
                .setNegativeButton(R.string.canseled, null)
                .show();
    }

    /**
     * Plays the "reminder saved" transition. The code picks the source view and icon ('A' voice,
     * 'R' rearranged, anything else text). The source shrinks, an icon flies to the planned
     * counter, then the screen resets, the counter flips and the permission walkthrough runs.
     */
    private void animationButtonUp(char s) {
        boolAnimation = true;

        TextView or_But;
        switch (s) {
            case 'A':
                or_But = butRecordVoice;
                im_anim_Rec.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.animvoice));
                break;
            case 'R':
                or_But = butChangeTime;
                im_anim_Rec.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.animrearang));
                break;
            default:
                or_But = enterText;
                im_anim_Rec.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.animtext));
                break;

        }


        hideKlava();
        canselOtshet15Taymer();
        butModeInput.setVisibility(View.INVISIBLE);
        basketBut.setVisibility(View.INVISIBLE);
        imageLock.setVisibility(View.INVISIBLE);
        butOkChange.setVisibility(View.INVISIBLE);
        butEntry.setVisibility(View.INVISIBLE);
        // Clicks stay blocked until showDateTime or the clock flip clears the flag after the
        // reset.
        boolAnimation = true;

        MYAnimationUtils.compressButton(or_But, () -> {

            int[] targetCoord = new int[2];
            tvCount_planed.getLocationInWindow(targetCoord);
            int endX = targetCoord[0];
            int endY = targetCoord[1];

            im_anim_Rec.setVisibility(View.VISIBLE);
            im_anim_Rec.bringToFront();

            int[] targetCoord2 = new int[2];
            im_anim_Rec.getLocationOnScreen(targetCoord2);
            int startX = targetCoord2[0];
            int startY = targetCoord2[1];

            // The flight distance is the counter's position minus the icon's start position, in
            // pixels.
            MYAnimationUtils.animationUp(im_anim_Rec, endX - startX, endY - startY, 0.6F, () -> {
                resetPanFun();
                canselAll();
                startAnimAddPlaned();
                dialogWhiteListANDOwerlay();
            });
        });
    }

    //Установка даты//
    private void setDate() {
        // Three cases: with the panel open, the selection is kept and the idle countdown pauses;
        // with a rejected time showing, the 3 s close is stopped and the selection kept; otherwise
        // picking starts from now.
        if (panelFun.getVisibility() == View.VISIBLE) {
            canselOtshet15Taymer();
        } else if (tvTime.getVisibility() == View.VISIBLE) {
            cansel3sekTimer();
        } else {
            canselAll();
            dateAndTime = Calendar.getInstance();
        }
        DatePickerDialog.OnDateSetListener dateListener = (view, year, monthOfYear, dayOfMonth) -> {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            start_keyboard = false;
            // If a selection is already showing it is just re-rendered; otherwise the selection
            // opens at the picked date with the keyboard allowed.
            if (panelFun.getVisibility() == View.VISIBLE) {
                showDateTime();
            } else if (tvDate.getVisibility() == View.VISIBLE) {
                showDateTime();
            } else {
                start_keyboard = true;
                show_SELECT_DT(false);
            }

        };
        DatePickerDialog dPick = new DatePickerDialog(this, dateListener, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
        dPick.setMessage(getString(R.string.select_date));
        // The picker cannot be dismissed by tapping outside, so the paused timers are restarted by
        // the set callback's render rather than left stopped.
        dPick.setCancelable(false);
        dPick.show();
    }

    //Установка времени//
    private void setTime() {
        // With the panel closed, any selection is dropped and picking starts from now.
        if (panelFun.getVisibility() == View.VISIBLE) {
            canselOtshet15Taymer();
        } else {
            canselAll();
            dateAndTime = Calendar.getInstance();
        }
        TimePickerDialog.OnTimeSetListener timeListener = (view, hourOfDay, minute) -> {
            dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateAndTime.set(Calendar.MINUTE, minute);
            // Zeroing seconds and milliseconds keeps picked times on whole minutes, so file names
            // and busy-slot checks line up.
            dateAndTime.set(Calendar.SECOND, 0);
            dateAndTime.set(Calendar.MILLISECOND, 0);
            start_keyboard = false;
            if (panelFun.getVisibility() == View.VISIBLE) {
                showDateTime();
            } else {
                start_keyboard = true;
                show_SELECT_DT(false);
            }
        };

        boolean is24HourFormat = DateFormat.is24HourFormat(this);
        TimePickerDialog tPick = new TimePickerDialog(this, timeListener, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), is24HourFormat);
        tPick.setMessage(getString(R.string.select_time));
        tPick.setCancelable(false);
        tPick.show();

    }


    /**
     * Flips the selected date and time labels away and the live clock back in, running the time
     * and date flips together. Clicks are blocked until the date flip ends, and then the hint
     * message returns. It does nothing unless both labels are showing.
     */
    private void on_showClock() {
        if (tvTime.getVisibility() == View.VISIBLE && tvDate.getVisibility() == View.VISIBLE) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(tvTime, "rotationX", 0.0f, 90f);
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator animation_T2 = ObjectAnimator.ofFloat(clockTime, "rotationX", 90, 0.0f);
            animation_T2.setDuration(300);
            animation_T2.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    boolAnimation = true;
                    tv_MesageRec.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tvTime.setVisibility(View.INVISIBLE);
                    // The rotation is reset after hiding so the label is upright the next time it
                    // is shown.
                    tvTime.setRotationX(0);
                    clockTime.setVisibility(View.VISIBLE);
                    animation_T2.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animation.start();

            ObjectAnimator animation2 = ObjectAnimator.ofFloat(tvDate, "rotationX", 0.0f, 90f);
            animation2.setDuration(300);
            animation2.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator animation_D2 = ObjectAnimator.ofFloat(clockDate, "rotationX", 90, 0.0f);
            animation_D2.setDuration(300);
            animation_D2.setInterpolator(new AccelerateDecelerateInterpolator());
            animation2.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tvDate.setVisibility(View.INVISIBLE);
                    tvDate.setRotationX(0);
                    clockDate.setVisibility(View.VISIBLE);
                    animation_D2.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animation2.start();

            animation_D2.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    boolAnimation = false;
                    startMesssageAnimation(getString(R.string.messettime), R.drawable.frame_gradient, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

    }

    /**
     * Opens the selection once; repeated calls while it is open change nothing. true restarts from
     * now, false keeps a time the caller has already set.
     */
    private void show_SELECT_DT(boolean visDelPlus) {
        if (tvDate.getVisibility() != View.VISIBLE) {
            clockDate.setVisibility(View.INVISIBLE);
            clockTime.setVisibility(View.INVISIBLE);
            tvDate.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            if (visDelPlus) {
                dateAndTime = Calendar.getInstance();
            }
            // The planned-file snapshot is taken only on opening, so reminders added while the
            // selection is open are not seen by the busy check.
            list_ALARM_Planed = mFunctionClass.getListFile(PLANNED_FILE.getAbsolutePath());
            showDateTime();
        }
    }

    /**
     * Shows the selected moment and sorts it into one of three outcomes: too soon (shake and a 3 s
     * close outside rearrange mode), free (open or refresh the input panel), or occupied (hide
     * inputs and offer a preview of the existing reminder).
     */
    private void showDateTime() {
        panelBusy.setVisibility(View.GONE);
        String sel_date = dateFormat.format(dateAndTime.getTime());
        String sel_time = formatTime.format(dateAndTime.getTime());
        tvDate.setText(sel_date);
        tvTime.setText(sel_time);
        cansel3sekTimer();
        canselOtshet15Taymer();
        tvTime.clearAnimation();
        tvDate.clearAnimation();
        dateAndTime.set(Calendar.SECOND, 0);
        dateAndTime.set(Calendar.MILLISECOND, 0);
        // The limit drops seconds before adding two minutes. At 10:00:40 the limit is 10:02:00,
        // which is why a 10:02 selection passes.
        Calendar timeNext = Calendar.getInstance();
        timeNext.set(Calendar.SECOND, 0);
        timeNext.set(Calendar.MILLISECOND, 0);
        timeNext.add(Calendar.MINUTE, ADD_MINUT);
        String strTime = String.valueOf(dateAndTime.getTimeInMillis());
        butPlay.setVisibility(View.GONE);
        but_Busy_Text.setVisibility(View.GONE);

        if (dateAndTime.before(timeNext)) {
            // Rejection feedback appears only while the selection is visible and no transition
            // runs.
            if (tvDate.getVisibility() == View.VISIBLE && !boolAnimation) {
                if (!bol_ChangeTime) {
                    start3sekTimer();
                }
                MYAnimationUtils.shakeDT(tvDate, tvTime);
                startMesssageAnimation(getString(R.string.never_time), R.drawable.frame_gradient_error, false);
            }
        } else {
            tvDate.setBackgroundResource(R.drawable.imagbut_shape_okdate);
            tvTime.setBackgroundResource(R.drawable.imagbut_shape_okdate);

            if (bol_ChangeTime) {
                cont_Instal_Alarm.setBackgroundResource(R.drawable.frame_gradient_change);
            } else {
                cont_Instal_Alarm.setBackgroundResource(R.drawable.frame_gradient_ok);
            }
            // A slot is busy if a voice or text file is named with exactly these milliseconds;
            // both can be present and both preview buttons then show.
            int record = list_ALARM_Planed.indexOf(strTime + ".3gpp");
            int text = list_ALARM_Planed.indexOf(strTime + ".txt");

            if (record == -1 && text == -1) {

                if (panelFun.getVisibility() == View.INVISIBLE) {
                    selectInputMode();
                } else {

                    puskTimercd();
                }
            } else {
                panelFun.setVisibility(View.INVISIBLE);
                tvDate.setBackgroundResource(R.drawable.imagbut_shape_play);
                tvTime.setBackgroundResource(R.drawable.imagbut_shape_play);
                panelBusy.setVisibility(View.VISIBLE);
                if (record != -1) {
                    butPlay.setVisibility(View.VISIBLE);
                }
                if (text != -1) {
                    hideKlava();
                    but_Busy_Text.setVisibility(View.VISIBLE);
                }
                if (bol_ChangeTime) {
                    startMesssageAnimation(getString(R.string.er_time), R.drawable.frame_gradient_change, false);
                } else {
                    startMesssageAnimation(getString(R.string.er_time), R.drawable.frame_gradient_busy, false);
                }
            }
        }
        // Every render ends by re-enabling clicks, including the render that follows a save's
        // reset.
        boolAnimation = false;
    }

    /**
     * Sets the banner background and message and plays the message animation. The help shake runs
     * until the "HelpPushTime" preference turns true, and only when help is requested.
     */
    private void startMesssageAnimation(String mes, int grad, boolean help) {
        cont_Instal_Alarm.setBackgroundResource(grad);
        tv_MesageRec.setText(mes);
        tv_MesageRec.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_mes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                boolean isHelpTips = sPrefAlarm.getBoolean("HelpPushTime", false);
                if (help && !isHelpTips) {
                    MYAnimationUtils.shakeHelp(butTime_plus, panelFun);
                } else {
                    MYAnimationUtils.stopShakeHelp(butTime_plus);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tv_MesageRec.startAnimation(animation);
    }


    /**
     * Flips the planned counter in two halves; the counts are reloaded as the second half starts,
     * so the new number appears edge-on. The flying icon is removed when the flip ends.
     */
    private void startAnimAddPlaned() {

        ObjectAnimator animator = ObjectAnimator.ofFloat(tvCount_planed, "rotationY", 0.0f, 90f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator anim_360 = ObjectAnimator.ofFloat(tvCount_planed, "rotationY", 90f, 0.0f);
        anim_360.setDuration(500);
        anim_360.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                anim_360.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();

        // This listener is attached after the first half has started; it is in place before that
        // half ends and starts anim_360, so it still fires.
        anim_360.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                outSpisokAlarm();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                im_anim_Rec.clearAnimation();
                im_anim_Rec.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * Uses the helper's return value as the next-alarm title, then reloads all three counters.
     */
    private void outSpisokAlarm() {
        String sNextAlarm = mFunctionClass.outList_setAlarm();
        outTitleNextAlarm(sNextAlarm);
        showCountList();
    }

    /**
     * null shows the error text, an empty string shows "no reminders", and any other value is
     * formatted by the helper as the next reminder.
     */
    private void outTitleNextAlarm(String nextFile) {
        String strdate;

        if (nextFile == null) {
            strdate = getString(R.string.er_instal);
        } else if (nextFile.length() == 0) {
            strdate = getString(R.string.no_rem);
        } else {
            strdate = getString(R.string.nextalarm) + " " + mFunctionClass.retFormatStr(nextFile);
        }

        String oldmess = tv_Next.getText().toString();

        // The fade runs only when the text changes, so repeated refreshes don't flicker the label.
        if (!strdate.equals(oldmess)) {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(tv_Next, "alpha", 1.0f, 0.0f);
            animator1.setDuration(300);

            ObjectAnimator animator2 = ObjectAnimator.ofFloat(tv_Next, "alpha", 0.0f, 1.0f);
            animator2.setDuration(300);

            animator1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tv_Next.setText(strdate);
                    animator2.start();
                }
            });
            animator1.start();
        }
    }

    /**
     * Trims the missed and completed folders when their saved limits are above 1, then shows the
     * file count of each folder. The completed badge changes background when the helper finds
     * completed entries without an action.
     */
    public void showCountList() {
        String missedPath = MISSED_FILE.getAbsolutePath();
        String completedPath = COMPLETED_FILE.getAbsolutePath();

        int missedSAVE = sPrefAlarm.getInt("misedSAVE", 0);
        // A limit of 0 (unset) or 1 leaves the folder untouched.
        if (missedSAVE > 1) {
            mFunctionClass.delsavAlarmOld(missedPath, missedSAVE);
        }
        int completedSAVE = sPrefAlarm.getInt("workingSAVE", 0);
        if (completedSAVE > 1) {
            mFunctionClass.delsavAlarmOld(completedPath, completedSAVE);
        }
        ArrayList<String> arrPlan = mFunctionClass.getListFile(PLANNED_FILE.getAbsolutePath());
        tvCount_planed.setText(String.valueOf(arrPlan.size()));

        ArrayList<String> arrMis = mFunctionClass.getListFile(missedPath);
        tvCount_missed.setText(String.valueOf(arrMis.size()));

        ArrayList<String> arrCompl = mFunctionClass.getListFile(completedPath);
        tvCount_completed.setText(String.valueOf(arrCompl.size()));

        ArrayList<String> withoutAction = mFunctionClass.retArrayWithoutAction(arrCompl);

        if (withoutAction.size() > 0) {
            tvCount_completed.setBackground(ContextCompat.getDrawable(this, R.drawable.count_grad_without));
        } else {
            tvCount_completed.setBackground(ContextCompat.getDrawable(this, R.drawable.countp_grad));
        }
    }

    /**
     * Warns once per activity instance when the completed or missed list holds more than 100
     * files. With 101 completed and 40 missed, only the completed line is listed. A checked "don't
     * show" box stores the opt-out for good.
     */
    private void warningFullCount() {
        boolean dontShow = sPrefAlarm.getBoolean("FULL_Size_List", false);
        if (dontShow) return;
        if (!warningsizeList) {
            int trigerWorking = 100;


            int cWork = mFunctionClass.getListFile(COMPLETED_FILE.getAbsolutePath()).size();
            int cMiss = mFunctionClass.getListFile(MISSED_FILE.getAbsolutePath()).size();

            if (cWork > trigerWorking || cMiss > trigerWorking) {
                String strF = "";
                if (cWork > trigerWorking) {
                    strF += "\n" + "*" + getString(R.string.str_completed).toUpperCase();
                }
                if (cMiss > trigerWorking) {
                    strF += '\n' + "*" + getString(R.string.str_missed).toUpperCase();
                }
                String messTitle = getString(R.string.in_list) + strF + "\n" + getString(R.string.size100);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_button_check, null);
                AppCompatCheckBox dontShowCheck = view.findViewById(R.id.check_dont);
                Button dialog_chang = view.findViewById(R.id.dialog_chang);
                Button dialog_no = view.findViewById(R.id.dialog_no);
                Button dialog_close = view.findViewById(R.id.dialog_close);
                AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
                builderDialog.setView(view);
                builderDialog.setTitle(R.string.ahtung)
                        .setMessage(messTitle)
                        .setOnDismissListener(dialog -> warningsizeList = true);
                AlertDialog alertDialog = builderDialog.create();
                // The checkbox writes its state at once and swaps the choice buttons for a single
                // close button while checked.
                dontShowCheck.setOnClickListener(v -> {
                    if (dontShowCheck.isChecked()) {
                        Snackbar.make(dontShowCheck, getString(R.string.large_setting), Snackbar.LENGTH_SHORT).show();
                        dialog_chang.setVisibility(View.INVISIBLE);
                        dialog_no.setVisibility(View.INVISIBLE);
                        dialog_close.setVisibility(View.VISIBLE);
                    } else {
                        dialog_close.setVisibility(View.GONE);
                        dialog_chang.setVisibility(View.VISIBLE);
                        dialog_no.setVisibility(View.VISIBLE);
                    }
                    SharedPreferences.Editor editorFAlarm = sPrefAlarm.edit();
                    editorFAlarm.putBoolean("FULL_Size_List", dontShowCheck.isChecked());
                    editorFAlarm.apply();
                });
                dialog_chang.setOnClickListener(v -> {
                    Intent settingWIndow = new Intent(MainActivity.this, SettingActivity.class);
                    // Asks the settings screen to scroll down to the list-size options.
                    settingWIndow.putExtra("scrolling_down", true);
                    startActivity(settingWIndow);
                    alertDialog.cancel();
                });

                dialog_no.setOnClickListener(v -> alertDialog.cancel());
                dialog_close.setOnClickListener(v -> alertDialog.cancel());

                alertDialog.show();
            }
        }
    }

    /**
     * Central teardown called from timers, back handling, pickers and saves. It releases the
     * recorder without stopping it, closes the back dialog, cancels all three timers, hides both
     * panels and the keyboard, and flips the clock back. Each step checks its own state, so
     * repeated calls are harmless.
     */
    private void canselAll() {
        releaseRecorder();
        closeAlertDialog();
        cansel3sekTimer();
        canselOtshet15Taymer();
        canselRecTaymer();
        panelFun.setVisibility(View.INVISIBLE);
        panelBusy.setVisibility(View.GONE);
        hideKlava();
        on_showClock();
    }

    /**
     * Clears the input and recording UI and leaves rearrange mode, but leaves panel visibility to
     * canselAll.
     */
    private void resetPanFun() {
        bol_ChangeTime = false;
        canselRecTaymer();
        enterText.setText("");
        tv_MesageRec.clearAnimation();
        imageLock.clearAnimation();
        basketBut.clearAnimation();
        basketBut.setImageResource(R.drawable.delete_forever_24);
        basketBut.setVisibility(View.INVISIBLE);
        imageLock.setVisibility(View.INVISIBLE);
        imageLock.setImageResource(R.drawable.unlock);
        butModeInput.setVisibility(View.VISIBLE);
        butRecordVoice.setText(R.string.push_rec);
        butRecordVoice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        progressBarRec.setProgressTintList(null);
    }

    /**
     * Nulling the reference is what other methods test to know whether a recording is active.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void cansel3sekTimer() {
        if (countDown3sekTimer != null) {
            countDown3sekTimer.cancel();
            countDown3sekTimer = null;
        }
    }

    private void canselOtshet15Taymer() {
        if (otshet15Timer != null) {
            otshet15Timer.cancel();
            otshet15Timer = null;
        }
    }

    /**
     * The progress row is hidden only when a timer existed, so calling this twice leaves the view
     * as the first call set it.
     */
    private void canselRecTaymer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
            realProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Discards the current take: the trash icon turns red and the recorder stops with errors
     * ignored. The reset is posted to the view's queue so it runs after the current touch or click
     * handling returns.
     */
    private void canselRecordAlarm() {
        isBlockRecord = false;
        basketBut.setImageResource(R.drawable.bascet_open24_red);
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException ignored) {
            }
            releaseRecorder();
        }
        tv_MesageRec.setText(getString(R.string.canseled));
        basketBut.post(() -> {
            resetPanFun();
            canselAll();
        });
    }

    private void hideKlava() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enterText.getWindowToken(), 0);
    }

    /**
     * A missing or empty "NEXTFILE" entry shows the "no reminders" title; otherwise the stored
     * name is formatted as the next reminder.
     */
    private void updateAlarmList() {
        String nextFile = sPrefAlarm.getString("NEXTFILE", "");
        if (!nextFile.isEmpty()) {
            outTitleNextAlarm(nextFile);
        } else {
            outTitleNextAlarm("");
        }
        showCountList();
    }

    @Override
    public void onDialogClosed() {
        String message = getString(R.string.er_time);
        if (bol_ChangeTime) {
            message = getString(R.string.str_rearang);
        }
        start15sekTimer(message);
    }
}
