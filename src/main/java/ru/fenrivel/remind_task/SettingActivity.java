/*
 * Settings screen that shows and stores the app's reminder options in the private "SONGFILE"
 * preferences. onCreate finds the views, fills the spinners and restores switches and radio
 * buttons. onStart reselects spinner values, the ringtone title, the lock-screen text and the
 * permission status. Radio-button listeners save their choice at once, while switches and spinners
 * are saved together in onPause. Ringtone, overlay, battery-optimization and autostart screens are
 * opened through ActivityResultLaunchers, and their callbacks store the picked URI or refresh the
 * status lines. The lock-screen switch is tied to PinCodeDialog, which reports back through
 * onPinEntered.
 */
package ru.fenrivel.remind_task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the ringtone, autostart and autostart-help buttons, and as
 * the PIN dialog's listener so a failed PIN can switch lock-screen listening back off.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener,
        PinCodeDialog.OnPinEnteredListener {

    /**
     * Container for the vibration repeat buttons; onoffVibro shows it only while the vibration
     * switch is on.
     */
    RelativeLayout real_duration;
    /**
     * The volume pair maps to the "VolumeLoud" boolean, the play buttons to the "DurationPlay"
     * milliseconds, and the Dur buttons to the "VibratoRepeat" count.
     */
    RadioButton rb_volume_smoothly, rb_volume_loud, rb_play1, rb_play5, rb_playInf, rb_Dur1, rb_Dur2, rb_Dur5, rb_DurInf;


    TextView txtOptimbat, txt_Info_Overlay, tv_Sel_Melodia, info_Security; // информация о том запрещено или разрешено оптимизировать батарею
    /**
     * One editor is created in initializationView and shared by every listener and by onPause;
     * each of them ends with apply().
     */
    SharedPreferences pref_SETTING;
    SharedPreferences.Editor editorSet;
    /**
     * Missed and Completed share one string adapter over numbersList; Replay1 and Replay2 share
     * numbers_Replay; Replay3 uses listspiner3.
     */
    Spinner spinner_Missed, spinner_Completed, spinner_Replay1, spinner_Replay2, spinner_Replay3;
    /*
    spinner_Missed/спиннер сколько пропущенных задач сохранить
     */
    FunctionClass mFunctionClass;
    /**
     * Labels for the missed/completed spinners: a localized "all" entry at position 0, then 2, 5
     * and 10 to 100, which makes 13 entries.
     */
    List<String> numbersList;
    /**
     * Holds 5 to 55 in steps of 5, which is 11 values; the items are Integers, so onPause can cast
     * the selection directly.
     */
    List<Integer> numbers_Replay;
    /**
     * Holds 30 to 120 in steps of 5, which is 19 values, for the third replay spinner.
     */
    List<Integer> listspiner3;

    SwitchCompat switch_noSound, switch_confirmDel, switch_Vibro, switch_Listen_locked_Screen;
    /**
     * Created once in initializationView and closed in onPause.
     */
    PinCodeDialog dialogPinCode;
    ScrollView scrollView;

    private static final int REQUEST_PERMISSION_CODE = 1111;
    ImageView smailik_OptBat, smailik_OverLay;
    ImageButton nextSelectTrek;

    /*
     * Настройки
     * */
    @SuppressLint("SetTextI18n")
    private void initializationView() {

        // The activity passes itself as the listener, so the entered PIN's outcome comes back in
        // onPinEntered.
        dialogPinCode = new PinCodeDialog(this, true, this);
        // Every key read or written on this screen lives in this private file.
        pref_SETTING = SettingActivity.this.getSharedPreferences("SONGFILE", MODE_PRIVATE);
        editorSet = pref_SETTING.edit();

        scrollView = findViewById(R.id.scrollset);

        mFunctionClass = new FunctionClass(getApplicationContext());

        // Finishing still runs onPause, so leaving by the back button saves the switches and
        // spinners.
        findViewById(R.id.ib_back_set).setOnClickListener(v -> finish());

        switch_confirmDel = findViewById(R.id.switch_confirmdel);
        switch_Vibro = findViewById(R.id.switch_vibrato);
        switch_noSound = findViewById(R.id.switch_sound);
        txtOptimbat = findViewById(R.id.txtinfo_optimizebateray);
        smailik_OptBat = findViewById(R.id.onoff_batareyoptimiz);
        smailik_OverLay = findViewById(R.id.onoff_overlay);
        txt_Info_Overlay = findViewById(R.id.txtinfo_overlay);
        tv_Sel_Melodia = findViewById(R.id.b_sel_sound);
        nextSelectTrek = findViewById(R.id.next_select_melodia);
        nextSelectTrek.setOnClickListener(this);
        info_Security = findViewById(R.id.info_security);
        switch_Listen_locked_Screen = findViewById(R.id.switch_listenoffscr);

        // The click arrives after the switch has toggled. Turning it on starts the PIN flow, and
        // the info text is refreshed in both directions.
        switch_Listen_locked_Screen.setOnClickListener(v -> {
            //Если вкл то показать диагл Информация о пин коде
            if (switch_Listen_locked_Screen.isChecked())
                //вызываем диагл для ввода пин кода
                showPinDialog();
            viewSecurityInfo();
        });


        spinner_Missed = findViewById(R.id.spinner_missed);
        spinner_Completed = findViewById(R.id.spinner_completed);
        spinner_Replay1 = findViewById(R.id.spin_replay1);
        spinner_Replay2 = findViewById(R.id.spin_replay2);
        spinner_Replay3 = findViewById(R.id.spin_replay3);
        real_duration = findViewById(R.id.real_duration);

        rb_Dur1 = findViewById(R.id.rb_dur1);
        rb_Dur2 = findViewById(R.id.rb_dur2);
        rb_Dur5 = findViewById(R.id.rb_dur5);
        rb_DurInf = findViewById(R.id.rb_durinfin);
        // All four buttons share one listener, which recomputes the value from whichever button is
        // checked.
        rb_Dur1.setOnClickListener(checkRb);
        rb_Dur2.setOnClickListener(checkRb);
        rb_Dur5.setOnClickListener(checkRb);
        rb_DurInf.setOnClickListener(checkRb);


        rb_play1 = findViewById(R.id.rb_dur_play1);
        rb_play5 = findViewById(R.id.rb_dur_play5);
        rb_playInf = findViewById(R.id.rb_dur_playinfin);
        rb_play1.setOnClickListener(durPlayClick);
        rb_play5.setOnClickListener(durPlayClick);
        rb_playInf.setOnClickListener(durPlayClick);

        rb_volume_smoothly = findViewById(R.id.rb_volume_up);
        rb_volume_smoothly.setOnClickListener(volumeChecked);
        rb_volume_loud = findViewById(R.id.rb_volume_loud);
        rb_volume_loud.setOnClickListener(volumeChecked);

        //Кнопка открытия окна по настройке разрешения показывать ПОВЕРХ ДРУГИХ ОКОН
        findViewById(R.id.bset_overlay).setOnClickListener(v -> {
            // The "package:" URI opens the overlay setting for this app only; the launcher's
            // callback refreshes the status line on return.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            owerlayoptimbatActivityResultLauncher.launch(intent);
        });

        //Кнопка (больше_не_оптимизировать_батарею)
        findViewById(R.id.bset_optimize).setOnClickListener(v -> {

            // When the app is not yet exempt, an explanation dialog comes first and its OK opens
            // the settings. Otherwise the settings open directly. Both paths use
            // whiteActivityResult, so the status is rechecked on return.
            if (!mFunctionClass.hasWhiteList())
                nextDialogOptim();
            else {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                whiteActivityResult.launch(intent);
            }
        });

        //Справка по оптимизации_телефона
        findViewById(R.id.bhelp_optimbater).setOnClickListener(v -> {

            // When not exempt, two help texts are joined by a newline; when already exempt, the
            // whole text is replaced by info_whitelist.
            String alert = getString(R.string.off_opt_battarey) +
                    "\n" + getString(R.string.help_white);
            if (mFunctionClass.hasWhiteList()) alert = getString(R.string.info_whitelist);


            new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setIcon(R.drawable.ic_info)
                    .setMessage(alert)
                    .setPositiveButton(R.string.butok, null)
                    .show();
        });

        //Справка по "наложение поверх других окон"
        findViewById(R.id.bhelp_overlay).setOnClickListener(v -> {
            new AlertDialog.Builder(SettingActivity.this)
                    .setTitle(R.string.info)
                    .setIcon(R.drawable.ic_info)
                    .setMessage(R.string.info_permis_overlay)
                    .setPositiveButton(R.string.butok, null)
                    .show();

        });


        LinearLayout liner_autostart = findViewById(R.id.liner_autostart); // включить линейку с кнопками для вендоров в окно просмотра
        Button bset_opensetting = findViewById(R.id.bset_opensetting);//кнопка "Настройки" для открытия окна настроек автозапуска приложений
        // MANUFACTURER is lowercased so the exact comparisons below match. For any other vendor
        // the row and its buttons keep the visibility the layout gives them, and no listeners are
        // attached.
        String manufacturer = Build.MANUFACTURER.toLowerCase(); //узнаем марку телефона если конечно хуавей или ксиоми включить линейку с кнопками
        if (manufacturer.equals("huawei") || manufacturer.equals("xiaomi")) {

            liner_autostart.setVisibility(View.VISIBLE);
            bset_opensetting.setVisibility(View.VISIBLE);
            bset_opensetting.setOnClickListener(this);
            findViewById(R.id.bhelp_fon).setOnClickListener(this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must run before the reads below, because it looks up the views and opens the
        // preferences.
        initializationView();

        // Defaults apply when a key is absent: delete confirmation on, vibration on, sound-off
        // off.
        switch_confirmDel.setChecked(pref_SETTING.getBoolean("Confirm_Delete", true));

        switch_Vibro.setChecked(pref_SETTING.getBoolean("VIBRATE", true));


        switch_noSound.setChecked(pref_SETTING.getBoolean("OFF_SOUND", false));

        // Relies on switch_Vibro having been restored just above, since it reads that switch to
        // decide visibility.
        onoffVibro(); //включаем или выключаем кнопки выбора продолжительности вибромотора
        checkedDurPlay(); //включаем или выключаем кнопки выбора продолжительности потока звонка
        // Only the loud button is set here; when "VolumeLoud" is false, the smooth button keeps
        // the state the layout gives it.
        rb_volume_loud.setChecked(pref_SETTING.getBoolean("VolumeLoud", false));


        // Toggling shows or hides the repeat row immediately; the switch state itself is saved
        // only in onPause.
        switch_Vibro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onoffVibro(); //включаем или выключаем кнопки выбора продолжительности вибромотора и количества повторений повторении вибромотора
            }
        });


        //заполняем спиннеры
        numbersList = new ArrayList<>();

        // Position 0 stands for "all". onPause saves it as 0, and onStart maps 0 back to position
        // 0.
        numbersList.add(getString(R.string.txt_all));
        numbersList.add("2");
        numbersList.add("5");

        // Adds 10, 20, … 100 after "all", 2 and 5.
        for (int i = 10; i <= 100; i = i + 10) {
            numbersList.add(String.valueOf(i));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, numbersList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Both spinners share one adapter, so their positions index the same list that onStart and
        // onPause use.
        spinner_Missed.setAdapter(dataAdapter);
        spinner_Completed.setAdapter(dataAdapter);

        numbers_Replay = new ArrayList<>();
        for (int i = 5; i <= 55; i += 5) {
            numbers_Replay.add(i);
        }

        ArrayAdapter<Integer> dataAdapter2 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, numbers_Replay);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_Replay1.setAdapter(dataAdapter2);
        spinner_Replay2.setAdapter(dataAdapter2);


        listspiner3 = new ArrayList<>();
        for (int i = 30; i <= 120; i += 5) {
            listspiner3.add(i);
        }

        ArrayAdapter<Integer> dataAdapter3 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, listspiner3);

        // No dropdown resource is set for this adapter, so the dropdown uses the item layout.
        spinner_Replay3.setAdapter(dataAdapter3);


        // post() defers the scroll until the view has been laid out, so fullScroll can reach the
        // real bottom; a caller asks for this with the "scrolling_down" extra.
        scrollView.post(() -> {
            boolean scrollingDown = getIntent().getBooleanExtra("scrolling_down", false);
            //промотка в самый низ, если об этом попросили
            if (scrollingDown) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }


        }); //end scrollView

        // The counter is only read here, with a default of 1; the rating button appears once it
        // reaches 4.
        int countRating = pref_SETTING.getInt("CountRating", 1); //счетчик для показа кнопки "Оценить"
        if (countRating >= 4) {
            Button buttrating = findViewById(R.id.ratingbutt);
            buttrating.setVisibility(View.VISIBLE);
            buttrating.setOnClickListener(v -> {

                // If no app can handle the store link, startActivity throws; the exception is
                // caught and a toast is shown instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "ru.fenrivel.remind_task"));
                    startActivity(intent);
                } catch (Exception ignored) {
                    // и если ссылка не работает
                    Toast.makeText(this, getString(R.string.unexpexterror), Toast.LENGTH_SHORT).show();

                }

            }); //end BUTTON

        }

    } //end Creat

    /**
     * The checks run in order, and a later match overwrites an earlier one. The default 2 is
     * stored if none is checked; -1 means repeat without limit. The value is saved immediately.
     */
    View.OnClickListener checkRb = new View.OnClickListener() {
        public void onClick(View v) {
            //   -1 это infinity
            int rb = 2; //2 по умолчанию
            if (rb_Dur1.isChecked()) rb = 1;
            if (rb_Dur2.isChecked()) rb = 2;
            if (rb_Dur5.isChecked()) rb = 5;
            if (rb_DurInf.isChecked()) rb = -1;
            editorSet.putInt("VibratoRepeat", rb);
            editorSet.apply();
        }
    };

    /**
     * Shows the row and restores the stored repeat when vibration is on, otherwise hides it.
     * Unknown stored values fall back to 2, so a stored 3 checks rb_Dur2.
     */
    private void onoffVibro() {
        //если вибро активированно тогда покаызываем кнопки вклбчения повторений и продолжительности
        if (switch_Vibro.isChecked()) {
            real_duration.setVisibility(View.VISIBLE);
            int rb = pref_SETTING.getInt("VibratoRepeat", 2); //из преференсес получ выбор пользователя
            if (rb == -1) rb_DurInf.setChecked(true);
            else if (rb == 1) {
                rb_Dur1.setChecked(true);
            } else if (rb == 5) {
                rb_Dur5.setChecked(true);
            } else if (rb == 2) {
                rb_Dur2.setChecked(true);
            } else rb_Dur2.setChecked(true);
        } else real_duration.setVisibility(View.GONE);
    }

    /**
     * Shared by both volume buttons; true is stored only when the loud button is the checked one.
     */
    View.OnClickListener volumeChecked = new View.OnClickListener() {
        public void onClick(View v) {
            boolean localLoud = false;
            if (rb_volume_loud.isChecked()) localLoud = true;

            editorSet.putBoolean("VolumeLoud", localLoud);
            editorSet.apply();
        }
    };

    /**
     * Maps the stored milliseconds back to a button: 0 checks infinite, 60000 checks 1 minute and
     * the default 300000 checks 5 minutes. Any other value checks none of them.
     */
    private void checkedDurPlay() {
        long durationPlay = pref_SETTING.getLong("DurationPlay", 300000); //from settings.

        if (durationPlay == 0) rb_playInf.setChecked(true);
        if (durationPlay == 60000) rb_play1.setChecked(true);
        if (durationPlay == 300000) rb_play5.setChecked(true);

    }

    /**
     * Stores milliseconds right away. If infinite, or no button, is checked, 0 is stored, which
     * checkedDurPlay reads back as infinite.
     */
    View.OnClickListener durPlayClick = new View.OnClickListener() {
        public void onClick(View v) {
            //   0 это infinity
            long durPlay = 0;
            if (rb_play1.isChecked()) durPlay = 60000; //в милисекундах это 1 минута
            if (rb_play5.isChecked()) durPlay = 300000; //в милисекундах это 5 минуты


            editorSet.putLong("DurationPlay", durPlay);
            editorSet.apply();
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onStart() {
        super.onStart();

        // Falls back to the device's default ringtone when no path has been saved; this runs on
        // every start, so the title follows any new pick.
        Uri defoltTrek = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        String savedTrek = pref_SETTING.getString("PATH_TREK_TO", null);
        Uri mRingtoneSavedUri = savedTrek != null ? Uri.parse(savedTrek) : defoltTrek;

        showTextMelodia(mRingtoneSavedUri);

        // Restores the switch from "OFF_VOICE", the key onPause writes it to.
        switch_Listen_locked_Screen.setChecked(pref_SETTING.getBoolean("OFF_VOICE", false));
        viewSecurityInfo();

        int worki_Save = pref_SETTING.getInt("workingSAVE", 0);
        int mised_Save = pref_SETTING.getInt("misedSAVE", 0);

        // A stored count is turned back into a position by its label. For example, workingSAVE 20
        // finds "20" at index 4 (all, 2, 5, 10, 20). A stored 0 selects "all".
        int completedPosition = 0;
        if (worki_Save > 0) {
            completedPosition = numbersList.indexOf(String.valueOf(worki_Save));
        }
        spinner_Completed.setSelection(completedPosition);
        int missedPosition = 0;
        if (mised_Save > 0) {
            missedPosition = numbersList.indexOf(String.valueOf(mised_Save));
        }
        spinner_Missed.setSelection(missedPosition);

        // Stored numbers are looked up in their lists: the defaults 5, 15 and 30 select positions
        // 0, 2 and 0.
        spinner_Replay1.setSelection(numbers_Replay.indexOf(pref_SETTING.getInt("PREPLAY_1", 5)));
        spinner_Replay2.setSelection(numbers_Replay.indexOf(pref_SETTING.getInt("PREPLAY_2", 15)));
        spinner_Replay3.setSelection(listspiner3.indexOf(pref_SETTING.getInt("PREPLAY_3", 30)));

        // Refreshes both permission status lines each time the screen starts, including after
        // returning from system settings.
        chekingSetting();
    }

    /**
     * An app that is exempt from battery optimization reads as "forbidden" to be killed, with the
     * good icon. The overlay line reads "allowed" with the good icon when the app can draw over
     * other apps. Called from onStart and from both settings launchers.
     */
    private void chekingSetting() {
        if (mFunctionClass.hasWhiteList()) {
            txtOptimbat.setText(getString(R.string.forbidden).concat(getString(R.string._kill_app)));
            smailik_OptBat.setImageResource(R.drawable.ic_gud);
        } else {
            txtOptimbat.setText(getString(R.string.allowed).concat(getString(R.string._kill_app)));
            smailik_OptBat.setImageResource(R.drawable.ic_bad);
        }

        if (Settings.canDrawOverlays(this)) {
            txt_Info_Overlay.setText(getString(R.string.allowed).concat(getString(R.string._overlay)));
            smailik_OverLay.setImageResource(R.drawable.ic_gud);
        } else {
            txt_Info_Overlay.setText(getString(R.string.forbidden).concat(getString(R.string._overlay)));
            smailik_OverLay.setImageResource(R.drawable.ic_bad);
        }
    }

    /**
     * Picks the text for the switch's current state and renders its markup through Html.fromHtml.
     */
    private void viewSecurityInfo() {
        String infoTxt = getString(R.string.listen_locked_screen);
        if (switch_Listen_locked_Screen.isChecked())
            infoTxt = getString(R.string.not_listen_locked_screen);
        // The legacy HTML mode renders the string's markup.
        info_Security.setText(Html.fromHtml(infoTxt, Html.FROM_HTML_MODE_LEGACY));
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes the PIN dialog before the screen is hidden, then saves every switch and spinner
        // with one apply.
        dialogPinCode.dismiss();
        editorSet.putBoolean("Confirm_Delete", switch_confirmDel.isChecked());
        editorSet.putBoolean("VIBRATE", switch_Vibro.isChecked());
        editorSet.putBoolean("OFF_SOUND", switch_noSound.isChecked());

        editorSet.putBoolean("OFF_VOICE", switch_Listen_locked_Screen.isChecked());

        int workingCount = 0, misedCount = 0;
        try {
            // Position 0 ("all") is saved as 0; any other position has its label parsed, so "20"
            // becomes 20. A NumberFormatException leaves that count at 0.
            workingCount = spinner_Completed.getSelectedItemPosition() > 0 ? Integer.parseInt(spinner_Completed.getSelectedItem().toString()) : 0;
            misedCount = spinner_Missed.getSelectedItemPosition() > 0 ? Integer.parseInt(spinner_Missed.getSelectedItem().toString()) : 0;
        } catch (NumberFormatException ignored) {
        }

        editorSet.putInt("workingSAVE", workingCount);
        editorSet.putInt("misedSAVE", misedCount);

        // The selected number itself is stored (for example 15), not a position; the replay
        // adapters hold Integer items.
        editorSet.putInt("PREPLAY_1", (Integer) spinner_Replay1.getSelectedItem());
        editorSet.putInt("PREPLAY_2", (Integer) spinner_Replay2.getSelectedItem());
        editorSet.putInt("PREPLAY_3", (Integer) spinner_Replay3.getSelectedItem());

        // A single apply writes all the values above at once, without blocking the pause.
        editorSet.apply();
    }

    private void showTextMelodia(Uri ringtoneUri) {
        // The title is read from the ringtone behind the URI; a null title shows the "unknown"
        // string instead.
        String title = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri).getTitle(getApplicationContext());
        if (title != null) tv_Sel_Melodia.setText(title);
        else tv_Sel_Melodia.setText(R.string.unknown);
    }

    /**
     * Acts only on RESULT_OK with the picked-URI extra present. A null pick is not stored, so the
     * earlier "PATH_TREK_TO" stays and onStart shows it again.
     */
    ActivityResultLauncher<Intent> ringtonActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    Bundle extras = null;
                    if (intent != null) {
                        extras = intent.getExtras();
                    }

                    if (extras != null && extras.containsKey(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                        Uri uri = (Uri) extras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null) {
                            editorSet.putString("PATH_TREK_TO", uri.toString());
                            editorSet.apply();
                        }
                        showTextMelodia(uri);
                    }
                }
            });

    // вызывается всякий раз при нажатии на кнопку
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.next_select_melodia) {

            // On API 33 and up, READ_MEDIA_AUDIO is required. API 29 to 32 opens the picker with
            // no request. Below 29, READ_EXTERNAL_STORAGE is required. Requests use code 1, and
            // onRequestPermissionsResult opens the picker once access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Android 13 //33
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 1);
                } else {
                    openRingtonePicker();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Android 10 < 12 //29 -31
                openRingtonePicker();
            } else { //Android < 10
                // Проверяем, было ли уже предоставлено разрешение READ_EXTERNAL_STORAGE
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    openRingtonePicker();
                }
            }
        }

        // Only "xiaomi" and "huawei" are handled, matching the vendors for which the button is
        // made visible. Xiaomi gets its autostart screen, opened by explicit component. If the
        // launch throws, for example because that activity is absent, the help screen opens
        // instead.
        if (v.getId() == R.id.bset_opensetting) {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            switch (manufacturer) {
                case "xiaomi": //ksiomi
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    try {
                        xiaomi_ActivityResultLauncher.launch(intent);
                    } catch (Exception e) {
                        // окно автозапуска не открылось, показываем помощь
                        showHelpActivity(manufacturer);
                    }
                    break;
                case "huawei": //хуавей
                    showHelpActivity(manufacturer); // Вызвать помощь с кнопками вендоров
                    break;
            }

        }

        if (v.getId() == R.id.bhelp_fon) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setIcon(R.drawable.ic_info)
                    .setMessage(getString(R.string.info_fon)
                            + getString(R.string.inf_autorun_fon))
                    .setPositiveButton(R.string.butok, null)
                    .show();
        }
    }

    /**
     * Whatever result the autostart screen returns, the Xiaomi help screen follows it.
     */
    ActivityResultLauncher<Intent> xiaomi_ActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                showHelpActivity("xiaomi"); // Вызвать помощь с кнопками вендоров

            });

    /**
     * Passes the vendor in the "MANUFACTURER" extra so HelpFonActivity can show vendor-specific
     * help.
     */
    private void showHelpActivity(String manufacturer) {

        Intent intent = new Intent(this, HelpFonActivity.class);
        intent.putExtra("MANUFACTURER", manufacturer);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1, the code used by onClick, is handled. The grant is read from the first
        // result, and an empty result array counts as a denial.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение предоставлено
                openRingtonePicker();
            } else {
                // Разрешение не предоставлено
                Toast.makeText(this, "Разрешение не предоставлено", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ищем разрешение
    private boolean checkPermission() {
        // Checks the same permission that onClick requests for the running API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13 (TIRAMISU = 33)
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        else
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // запрашиваем разрешение на чтение аудио с кодом REQUEST_PERMISSION_CODE
    private void requestPermission() {
        // Requests the same permission with REQUEST_PERMISSION_CODE rather than 1, so
        // onRequestPermissionsResult does not open the picker for this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (TIRAMISU = 33)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_AUDIO}, REQUEST_PERMISSION_CODE);
        } else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    private void openRingtonePicker() {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selnotif));
        // A null existing URI means the picker opens without a current selection marked.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

        ringtonActivityResultLauncher.launch(intent);
    }


    /**
     * Settings screens are recognized by their launcher, not by a code, and the status is read
     * fresh through chekingSetting whatever the result code.
     */
    ActivityResultLauncher<Intent> owerlayoptimbatActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // There are no request codes
                chekingSetting();
            });

    /**
     * Cannot be dismissed by tapping outside, so the user has to press OK, which opens the
     * battery-optimization settings through whiteActivityResult.
     */
    private void nextDialogOptim() {

        // сначала объясняем, затем по кнопке "Хорошо" открываем настройки оптимизации батареи
        new AlertDialog.Builder(this)
                .setMessage(R.string.help_white)
                .setCancelable(false)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton(R.string.butok, (dialog, which) -> whiteActivityResult.launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                .show();
    }

    /**
     * Refreshes both status lines after the battery-optimization settings close, whatever the
     * result code.
     */
    ActivityResultLauncher<Intent> whiteActivityResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // There are no request codes
                chekingSetting();
            });


    private void showPinDialog() {
        // An empty stored PIN means none is set. In that case the message is info_cod and OK opens
        // the PIN dialog to create one. With a PIN set, OK only closes the message and keeps the
        // switch on, while the extra negative button opens the PIN dialog.
        String pinCod = pref_SETTING.getString("PINPRIVATE", "");
        String infoTxt = getString(R.string.info_cod);
        if (pinCod.length() != 0)
            infoTxt = getString(R.string.e_cod);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info)
                .setIcon(R.drawable.ic_info)
                .setMessage(infoTxt)
                .setCancelable(false)
                .setPositiveButton(R.string.butok, (dialog, which) -> {
                    if (pinCod.length() == 0)
                        dialogPinCode.show();
                })
                .setNeutralButton(R.string.canseled, (dialog, which) -> {
                    switch_Listen_locked_Screen.setChecked(false);
                    viewSecurityInfo();
                });
        if (pinCod.length() != 0)
            builder.setNegativeButton(R.string.i_dont_rem, (dialog, which) -> dialogPinCode.show());

        builder.show();
    }

    /**
     * On success a toast confirms the PIN. On failure the switch is turned off and the text is
     * refreshed, and onPause then saves that state to "OFF_VOICE".
     */
    @Override
    public void onPinEntered(boolean success) {
        if (success) {
            Toast.makeText(this, R.string.ok_cod, Toast.LENGTH_SHORT).show();
        } else {
            switch_Listen_locked_Screen.setChecked(false);
            viewSecurityInfo();
        }
    }
}
