/*
 * Shows the alarm files of one directory as a list, and lets the user delete them one at a time or
 * all at once, edit a file's repeat rule, play a file, or send one back for editing. The directory
 * and the list kind come from the launching intent. The kind sets the title, the sort order and
 * whether deletions reschedule the next alarm and broadcast "update_alarm_list". Every change goes
 * through updateAdapter, which rereads the directory, hands the new names to CustomAdapter and
 * refreshes the title and the without-action panel, so arrayListAllarm is the index space behind
 * every adapter position. Repeat rules live in the REAPET_ALARM preferences, keyed by a file's
 * name without its extension, and are removed when that file is deleted.
 */
package ru.fenrivel.remind_task;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for the header buttons, the adapter's row callbacks and the audio dialog's
 * close callback, so every row action comes back here with an adapter position into
 * arrayListAllarm.
 */
public class ListAlarmActivity extends AppCompatActivity implements View.OnClickListener, CustomAdapter.OnCustomItemClickListener, AudioPlayerDialog.OnDialogCloseListener {

    /**
     * Settings store read here for CountRating and Confirm_Delete; the review flow also writes
     * CountRating and StartWorkDate to it.
     */
    SharedPreferences PREF_SETTING;//преференс сохранения папки музыки
    /**
     * Maps an alarm time (the file name before its last dot) to a repeat code: "0" once, "1"
     * monthly, "12" yearly, an 8-character weekday mask, "t" plus HHMM, or d/w/m plus a count. A
     * missing key is read as "0".
     */
    SharedPreferences sPrefReapet;//преференс сохранения повтора из листинга
    /**
     * Holds only the delete dialogs, so onPause can cancel them; the repeat dialog is kept in a
     * local variable of the same name.
     */
    AlertDialog alertDialog;//диалоговое окно удаления
    /**
     * File names only, with no directory; an adapter position indexes this list, which is replaced
     * on every reload.
     */
    ArrayList<String> arrayListAllarm;//лист дел
    /**
     * True only for the "PLANED" list; it selects ascending order and makes deletions reschedule
     * and broadcast.
     */
    private boolean showpanrep;//лист запланированных (показ повтора)
    CustomAdapter adapter;//адаптер
    RecyclerView recyclerView;//листинг дел
    private FloatingActionButton fabScroll_Down, fabScroll_Up;
    String path_File_intent;//путь
    String intentTitle;//Заголовок
    TextView txtWithoutCount, tv_Title;
    private LinearLayout linLWithout;
    FunctionClass mFunctionClass; // класс функций
    private AudioPlayerDialog audioPlayerDialog;
    private OnBackPressedCallback callback;
    /**
     * Set in onCreate and cleared by the first onResume, so the list built in onCreate is not
     * reloaded straight away.
     */
    boolean isCreate;

    //Метод инициализации
    private void initializationView() {
        PREF_SETTING = getSharedPreferences("SONGFILE", Context.MODE_PRIVATE);//преференс для хранения папки звуков
        sPrefReapet = getSharedPreferences("REAPET_ALARM", Context.MODE_PRIVATE);
        mFunctionClass = new FunctionClass(getApplicationContext());//инициализация класса функций
        // Created once with an empty file and title; onItemAlarmClick fills both in before each
        // show.
        audioPlayerDialog = new AudioPlayerDialog(this, "", "", getLifecycle(), this);

        recyclerView = findViewById(R.id.recyclerView); //списое заданий
        // Each scroll re-evaluates both scroll buttons against the current first and last visible
        // rows.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateFabVisibility();  // Обновляем видимость кнопок при скролле
            }
        });
        findViewById(R.id.ib_back_list).setOnClickListener(this);
        findViewById(R.id.del_all).setOnClickListener(this);
        tv_Title = findViewById(R.id.tv_title);
        fabScroll_Down = findViewById(R.id.floatingActionButtonDown);
        fabScroll_Up = findViewById(R.id.floatingActionButtonUp);
        linLWithout = findViewById(R.id.linwithout);
        txtWithoutCount = findViewById(R.id.txtwithoutcount);
        findViewById(R.id.view_without).setOnClickListener(v -> {//когда нужно удалить все Задания без Действия
            // Clears the without-action store, then reloads, so readSharewithout recounts and
            // hides the panel when nothing is left.
            mFunctionClass.clearShareWithout();
            updateAdapter(null);
        });
    }

    /**
     * Shows the down button while the last row is not visible, and the up button while the first
     * row is not. With 10 rows and rows 0..5 visible, 5 < 9 shows the down button and 0 > 0 hides
     * the up button.
     */
    private void updateFabVisibility() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Without a layout manager there are no positions to compare, so the visibility is left
        // unchanged.
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // A missing adapter counts as zero rows.
            int itemCount = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;
            if (lastVisibleItemPosition < itemCount - 1) {
                fabScroll_Down.setVisibility(View.VISIBLE);
            } else fabScroll_Down.setVisibility(View.GONE);
            if (firstVisibleItemPosition > 0) {
                fabScroll_Up.setVisibility(View.VISIBLE);
            } else fabScroll_Up.setVisibility(View.GONE);
        }
    }

    // Broadcast Receiver для обновления списка
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the list from disk when the local broadcast arrives. The receiver is
            // registered only between onStart and onStop, so a stopped screen catches up in
            // onResume instead.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("update_alarm_list")) {
                    updateList();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_alarm);
        isCreate = true;
        // The views and the preference stores must exist before retListing, which writes the title
        // into tv_Title.
        initializationView();//инициация переменоых
        // Selects the list kind through the values that retTitle and retListing compare against.
        intentTitle = getIntent().getStringExtra("name_list");//имя листинга (отдельгая директория)
        // The directory whose files make up the list; deletes and row paths all join file names
        // onto it.
        path_File_intent = getIntent().getStringExtra("file_path");//путь к нему
        recyclerView.setLayoutManager(new LinearLayoutManager(this));//лайаут менеджер для листинга
        // Needs both intent extras. It loads and sorts the names and sets showpanrep, and the
        // adapter constructor below takes both of them.
        retListing();//метод формирвоания листинга
        ArrayList<String> arrayListWithout = readSharewithout();//метод проверки "несделанаых" заданий
        // Gets the application context, the same function helper, and this activity as the target
        // for row callbacks.
        adapter = new CustomAdapter(this.getApplicationContext(), path_File_intent, mFunctionClass, arrayListAllarm, arrayListWithout, showpanrep, this);
        recyclerView.setAdapter(adapter);
        updateFabVisibility();  // Обновляем видимость кнопок при первом запуске

        fabScroll_Down.setOnClickListener(v -> {
            if (recyclerView.getAdapter() != null) {
                int lastPosition = recyclerView.getAdapter().getItemCount() - 1;
                recyclerView.smoothScrollToPosition(lastPosition);
            }
        });
        fabScroll_Up.setOnClickListener(v -> {
            recyclerView.smoothScrollToPosition(0);
        });
        // Enabled from the start, so it replaces the default back behaviour; the header back
        // button is routed here too.
        callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                //если запросов оценки меньше 4 и с даты начала работы прошло 30 дней
                if (PREF_SETTING.getInt("CountRating", 1) < 4 && mFunctionClass.countDayPassed("StartWorkDate", 30)) {
                    // requestRating decides on its own whether to finish; on this branch the
                    // screen is not closed here.
                    requestRating();
                } else ListAlarmActivity.this.finish();
            }
        };
        // Tied to this activity's lifecycle, so the dispatcher drops it along with the activity.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Регистрация BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("update_alarm_list"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Отключаем BroadcastReceiver при остановке Activity
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, such as coming back from another screen, reread the directory in case
        // files changed in the meantime.
        if (!isCreate) updateAdapter(null);
        isCreate = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog held in the field is cancelled here.
        if (alertDialog != null)if (alertDialog.isShowing()) alertDialog.cancel();
    }

    @Override
    public void onClick(View view) {
        // The header back button takes the same path as system back, including the possible review
        // request.
        if (view.getId() == R.id.ib_back_list)
            callback.handleOnBackPressed();
        //при удлении всего листинга
        if (view.getId() == R.id.del_all) {
            // On confirmation, every entry that listFiles returns for the directory is deleted,
            // not only the names shown in the list.
            alertDialog = new AlertDialog.Builder(ListAlarmActivity.this).setIcon(R.drawable.warning_24px)
                    .setTitle(tv_Title.getText()).setMessage(R.string.del_all)
                    .setPositiveButton(R.string._del, (dialog, which) -> {
                        File currentFile = new File(path_File_intent);//путь к директории листинга
                        File[] fileS = currentFile.listFiles();//список
                        if (fileS != null)//если не пусто
                            for (File tempF : fileS) { //перебор массива
                                String name = tempF.getName(); //наименование файла
                                // Only a successful delete removes the matching repeat entry, so a
                                // file that stays keeps its rule.
                                if (tempF.delete())//и проверяем удаление файла
                                    verifyDelRepeat(name);//проверка на удаление повтора
                            }
                        // After the reread, arrayListAllarm holds exactly the files that could not
                        // be deleted.
                        updateAdapter(null);//обновление адаптера
                        if (showpanrep) {// planned files went: reschedule and notify, as deleting the nearest one does
                            mFunctionClass.outList_setAlarm();
                            // While this activity is started, its own receiver also gets this
                            // broadcast and reloads the list once more.
                            LocalBroadcastManager.getInstance(ListAlarmActivity.this).sendBroadcast(new Intent("update_alarm_list"));
                        }
                        // Example: if 2 of 5 deletes fail, the toast shows the no_delete_all text
                        // followed by 2, and the screen stays open.
                        if (arrayListAllarm.size() != 0)//если лист не пустой
                            Toast.makeText(ListAlarmActivity.this, getString(R.string.no_delete_all) + arrayListAllarm.size(), Toast.LENGTH_SHORT).show();
                        else {//если лист пустой
                            Toast.makeText(ListAlarmActivity.this, getString(R.string.ok_delete_all), Toast.LENGTH_SHORT).show();
                            // Closes the screen only when nothing is left to list.
                            ListAlarmActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.canseled, null).show();
        }
    }

    /**
     * Reads the names from disk, sorts them, sets the title and showpanrep, and clears the
     * notification that belongs to this list kind.
     */
    private void retListing() {//метод формирования листинга
        arrayListAllarm = mFunctionClass.getListFile(path_File_intent);//директория
        // The assignment inside the condition stores retTitle's result in showpanrep. retTitle has
        // to run after the list is read, because the title includes the list's size.
        if (showpanrep = retTitle()) {//определение заголовка
            // Names are compared as strings. For names of equal length, such as millisecond times,
            // this matches time order, so the nearest planned alarm sits at position 0.
            Collections.sort(arrayListAllarm);//если активные, то сортировка по ддате
        } else arrayListAllarm.sort(Collections.reverseOrder());//иначе от большего к меньшему
        if (intentTitle.equals("MISSED")) NotificationHelper.cancelNotificationMissed(this);//отмена уведомления пропущенного сигнала
        if (intentTitle.equals("COMPLETED")) NotificationHelper.cancelNotificationCompleted(this);//отмена уведомления о новом сделанном действии
    }

    /**
     * Builds "<label> - <count>", for example the planned label followed by " - 3" for three
     * files, and returns true only for "PLANED". An unknown title gets an empty label, giving " -
     * 3"; a null title leaves the text unchanged and returns false.
     */
    private boolean retTitle() {
        String title = "";
        boolean bol = false;
        if (intentTitle != null) {
            switch (intentTitle) {
                case "MISSED":
                    title = getString(R.string.str_missed);
                    break;
                case "PLANED":
                    title = getString(R.string.str_planned);
                    bol = true;
                    break;
                case "COMPLETED":
                    title = getString(R.string.str_completed);
                    break;
            }
            title += " - " + arrayListAllarm.size();
            tv_Title.setText(title);
        }
        return bol;
    }

    // Вызов диалога повтора будильника
    @Override
    public void onRepeatClick(int position, String fileName) {
        // The name before the last dot is the alarm time in milliseconds and also the key into the
        // repeat store. A non-numeric name makes parseLong throw, and the catch at the end turns
        // that into a toast with no dialog.
        String alarmTime = fileName.substring(0, fileName.lastIndexOf("."));//получение времени будильника включая дату
        try {
            Date date = new Date(Long.parseLong(alarmTime));//создания даты будильника
            // Day of the month with a trailing space, used in the monthly label.
            SimpleDateFormat sdfDay = new SimpleDateFormat("d ", Locale.getDefault());
            View promptsView = getLayoutInflater().inflate(R.layout.maket_repeat, null);//создаем внешний вид окна
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(ListAlarmActivity.this);//билдер для окна
            mBuilder.setView(promptsView); // макет окна
            // A missing entry reads as "0", which restores the dialog as a one-time alarm.
            String str_repeat = sPrefReapet.getString(alarmTime, "0");//переменная повтора без параметров
            AppCompatCheckBox checkBoxOne = promptsView.findViewById(R.id.checkBox_one);//единожды
            checkBoxOne.setChecked(false);
            AppCompatCheckBox checkBoxDay = promptsView.findViewById(R.id.checkBox_day);//по дням недели
            checkBoxDay.setChecked(false);
            AppCompatCheckBox checkBoxMonth = promptsView.findViewById(R.id.checkBox_month);//ежемесячно
            // The monthly and yearly labels embed this alarm's own day and time, so the label
            // names the date that repeats.
            checkBoxMonth.setText(getString(R.string.month_rep).concat(sdfDay.format(date) + getString(R.string.his) + mFunctionClass.retStringLocaleTime(date)));
            checkBoxMonth.setChecked(false);
            AppCompatCheckBox checkBoxYear = promptsView.findViewById(R.id.checkBox_year);//ежегодно
            checkBoxYear.setText(getString(R.string.year_rep).concat(mFunctionClass.retDayMonth(date) + " " + mFunctionClass.retStringLocaleTime(date)));
            checkBoxYear.setChecked(false);
            AppCompatCheckBox checkBoxTrough = promptsView.findViewById(R.id.checkBox_through); //через
            checkBoxTrough.setChecked(false);
            AppCompatCheckBox checkBoxEach = promptsView.findViewById(R.id.checkBox_every);//каждые
            checkBoxEach.setChecked(false);
            //контейнер дней недели
            LinearLayout linLDayRepeat = promptsView.findViewById(R.id.lin_day_repeat);
            //спинер выбора единицы Дня, недели месяца
            AppCompatSpinner seleckTypeInterval = promptsView.findViewById(R.id.spinselect_interval);
            //спинер выбора количества дней, недель, месяцев
            AppCompatSpinner spinSelectCountInterval = promptsView.findViewById(R.id.spin_count_interval);
            //Часы спинер
            AppCompatSpinner spinerHour = promptsView.findViewById(R.id.spin_hour_rep);
            //Минуты спинер
            AppCompatSpinner spinerMinute = promptsView.findViewById(R.id.spin_minute_rep);
            //Лист старинга для еденицы спинера
            List<String> stringListNumInt = new ArrayList<>();
            stringListNumInt.add(getString(R.string._day));
            stringListNumInt.add(getString(R.string._week));
            stringListNumInt.add(getString(R.string._month));
            //Листинг старинга для чесов сипнера
            List<String> listHour = new ArrayList<>();
            //в цикле заполняем
            for (int i = 0; i <= 23; i++) listHour.add(String.format(Locale.getDefault(), "%02d", i));
            //Листинг старинга для минут сипнера
            List<String> listMinute = new ArrayList<>();
            //в цикле заполняем
            for (int i = 0; i <= 59; i++) listMinute.add(String.format(Locale.getDefault(), "%02d", i));
            //Лист чисел для количества интервалов
            List<Integer> listNumSP = new ArrayList<>();
            //в цикле заполнеям
            for (int i = 1; i <= 99; i++) listNumSP.add(i);
            // Set List для спинеров
            ArrayAdapter<String> adapter_hour = new ArrayAdapter<>(this, R.layout.custom_spinner_item, listHour);//Часы
            adapter_hour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ArrayAdapter<String> adapter_minute = new ArrayAdapter<>(this, R.layout.custom_spinner_item, listMinute);//Минуты
            adapter_minute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ArrayAdapter<String> dataAdapter_interval = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringListNumInt);
            dataAdapter_interval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//adapter Интервала
            ArrayAdapter<Integer> countSpinIntervalAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_select, listNumSP);//адаптер количества
            countSpinIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//adapter Количество для интервала
            spinerHour.setAdapter(adapter_hour);//адаптер Часы
            spinerMinute.setAdapter(adapter_minute);//адаптер минуты
            seleckTypeInterval.setAdapter(dataAdapter_interval);//устанавливаем адаптер единциы интервалов
            spinSelectCountInterval.setAdapter(countSpinIntervalAdapter);//адаптер выбора количества дней в интервале
            AppCompatCheckBox radio_d1 = promptsView.findViewById(R.id.radio_d1);//понедельник
            AppCompatCheckBox radio_d2 = promptsView.findViewById(R.id.radio_d2);//вторник
            AppCompatCheckBox radio_d3 = promptsView.findViewById(R.id.radio_d3);//среда
            AppCompatCheckBox radio_d4 = promptsView.findViewById(R.id.radio_d4);//четверг
            AppCompatCheckBox radio_d5 = promptsView.findViewById(R.id.radio_d5);//пятница
            AppCompatCheckBox radio_d6 = promptsView.findViewById(R.id.radio_d6);//суббота
            AppCompatCheckBox radio_d7 = promptsView.findViewById(R.id.radio_d7);//воскресение
            //Сборка диалога
            mBuilder.setCancelable(false).setTitle(mFunctionClass.retFormatStr(fileName))
                    .setMessage(R.string.setrepeat)
                    .setIcon(R.drawable.rep24)
                    .setPositiveButton(R.string.butok, (dialog, id) -> {
                    });
            mBuilder.setNegativeButton(getResources().getString(R.string.canseled), null);
            // Any close, by OK or by Cancel, refreshes the rows so they show the stored rule.
            mBuilder.setOnDismissListener(dialog -> adapter.notifyDataSetChanged());
            AlertDialog alertDialog = mBuilder.create();//готовность диалога
            alertDialog.show();//показ
            // Replacing the button's listener after show() keeps the dialog open when validation
            // fails; it closes only through the explicit dismiss below.
            Button okOnclik = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);//получаем кнопку
            okOnclik.setOnClickListener(v -> {//слушитель нажатия кнопки
                //если отмечено Через, а время нулевое
                if (checkBoxTrough.isChecked() && spinerHour.getSelectedItemPosition() == 0 && spinerMinute.getSelectedItemPosition() == 0)
                    Toast.makeText(ListAlarmActivity.this, getString(R.string.notimeselect), Toast.LENGTH_SHORT).show();
                  else {
                    // The checked-change listeners keep at most one mode checked, so one write or
                    // removal is made; if several were checked, the last put below would win.
                    SharedPreferences.Editor editor = sPrefReapet.edit();//получаем преференс на запись в файл для хранения повтора
                    if (checkBoxOne.isChecked()) editor.remove(alarmTime);//если единождый удаже записть из преференс
                    if (checkBoxTrough.isChecked())//если через часы минуты
                        editor.putString(alarmTime, "t" + spinerHour.getSelectedItem().toString() + spinerMinute.getSelectedItem().toString());//записть время интервала
                    if (checkBoxEach.isChecked()) {//если интервалтнвый
                        // Example: 2 weeks stores "w2". The count has no padding, so these codes
                        // are 2 or 3 characters long.
                        String num = spinSelectCountInterval.getSelectedItem().toString();
                        String pref = "d";
                        switch (seleckTypeInterval.getSelectedItemPosition()) {
                            case 0:
                                pref = "d";
                                break;
                            case 1:
                                pref = "w";
                                break;
                            case 2:
                                pref = "m";
                                break;
                        }
                        editor.putString(alarmTime, pref + num);//записть интервальное время
                    }
                    if (checkBoxMonth.isChecked())
                        editor.putString(alarmTime, "1");//записть каждый месяц
                    if (checkBoxYear.isChecked())
                        editor.putString(alarmTime, "12");//записть каждый год
                    if (checkBoxDay.isChecked()) {//записть по дням недели
                        //собираем строку по дням надели
                        String dayRep = "0"
                                + (radio_d7.isChecked() ? "1" : "0")
                                + (radio_d1.isChecked() ? "1" : "0")
                                + (radio_d2.isChecked() ? "1" : "0")
                                + (radio_d3.isChecked() ? "1" : "0")
                                + (radio_d4.isChecked() ? "1" : "0")
                                + (radio_d5.isChecked() ? "1" : "0")
                                + (radio_d6.isChecked() ? "1" : "0");
                        // With no day picked, the entry is removed, so it reads back as "0", a
                        // one-time alarm.
                        if (dayRep.indexOf("1") != -1) editor.putString(alarmTime, dayRep);
                        else editor.remove(alarmTime);
                    }
                    // apply() updates the in-memory values at once and writes to disk in the
                    // background.
                    editor.apply();//сохранение
                    alertDialog.dismiss();//закрыть окно
                }
            });
            // слушатели выбора в спинерах
            spinSelectCountInterval.post(() -> spinSelectCountInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!checkBoxEach.isChecked()) checkBoxEach.setChecked(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    checkBoxEach.setChecked(false);
                }
            }));
            // Picking a day, week or month unit also marks "every".
            seleckTypeInterval.post(() -> seleckTypeInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!checkBoxEach.isChecked()) checkBoxEach.setChecked(true);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    checkBoxEach.setChecked(false);
                }
            }));
            // Any non-zero hour or minute marks "through". With the hour at 00, minute 01 or 02
            // triggers the warning, which moves the minute to 03 when it closes, so the shortest
            // interval offered is three minutes.
            spinerHour.post(() -> spinerHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0 || spinerMinute.getSelectedItemPosition() != 0)
                        checkBoxTrough.setChecked(true);
                    if (position == 0 && spinerMinute.getSelectedItemPosition() < 3 && spinerMinute.getSelectedItemPosition() > 0)
                        showSpinnerWarning(promptsView, spinerMinute);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    checkBoxTrough.setChecked(false);
                }
            }));
            spinerMinute.post(() -> spinerMinute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0 || spinerHour.getSelectedItemPosition() != 0)
                        checkBoxTrough.setChecked(true);
                    // Applies the same rule from the minute side; for example, 00:02 shows the
                    // warning and becomes 00:03 once the snackbar closes.
                    if (spinerHour.getSelectedItemPosition() == 0 && position < 3 && position > 0)
                        showSpinnerWarning(promptsView, spinerMinute);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    checkBoxTrough.setChecked(false);
                }
            }));
            //Проверка какое значение повтор сохранено и пометка чекбоксов
            if (str_repeat.equals("0"))//если равен нулю
                checkBoxOne.setChecked(true);//устанавливаем чекбокс Единожды
            else if (str_repeat.equals("1"))//если 1
                checkBoxMonth.setChecked(true);//устанавливаем чекбокс Ежемесячно
            else if (str_repeat.equals("12"))//если 12
                checkBoxYear.setChecked(true);//устанавливаем чекбокс Ежегодно
            else if (str_repeat.length() == 8) {//если длина равна 8 (повтор по дням недели)
                checkBoxDay.setChecked(true);//по дням недели
                linLDayRepeat.setVisibility(View.VISIBLE);
                char[] char_repeat = str_repeat.toCharArray();//разбиваем в массив символов
                // Index 0 is the fixed leading "0"; indices 1..7 map to d7, d1..d6, the same order
                // in which the mask is written.
                radio_d7.setChecked(char_repeat[1] == '1');
                radio_d1.setChecked(char_repeat[2] == '1');
                radio_d2.setChecked(char_repeat[3] == '1');
                radio_d3.setChecked(char_repeat[4] == '1');
                radio_d4.setChecked(char_repeat[5] == '1');
                radio_d5.setChecked(char_repeat[6] == '1');
                radio_d6.setChecked(char_repeat[7] == '1');
            } else {//тут остальные значения
                char char_repeat = str_repeat.charAt(0);//получаем первый символ
                if (char_repeat == 't') {//если это через часы минуты
                    // Expects "t" plus two hour digits and two minute digits; for example, "t0130"
                    // selects 01 and 30.
                    String hour = str_repeat.substring(1, 3);//получаем часы
                    String minute = str_repeat.substring(3, 5);//минуты
                    spinerHour.setSelection(listHour.indexOf(hour), false);//устанавливаем в спинер
                    spinerMinute.setSelection(listMinute.indexOf(minute), false);//
                    checkBoxTrough.setChecked(true);//помечаем чекбокс через
                } else if (char_repeat == 'd' || char_repeat == 'w' || char_repeat == 'm') {//если это интервалы
                    String str_interval = str_repeat.substring(1);
                    // Example: "m12" gives 12, which sits at count position 11 because the list
                    // starts at 1.
                    int repeat_interval = Integer.parseInt(str_interval);//получаем число интервала
                    int idx_repeat = listNumSP.indexOf(repeat_interval);//получаем индекс
                    spinSelectCountInterval.setSelection(idx_repeat, false);//устанавливаем индекс в спинер
                    switch (char_repeat) {
                        case 'd':
                            seleckTypeInterval.setSelection(0, false);
                            break;
                        case 'w':
                            seleckTypeInterval.setSelection(1, false);
                            break;
                        case 'm':
                            seleckTypeInterval.setSelection(2, false);
                            break;
                    }
                    checkBoxEach.setChecked(true);//помечаем чекбокс каждые
                }
            }
            // These listeners make the six mode boxes act as a radio group: checking one unchecks
            // the other five. Every mode except "through" also resets the hour and minute to 00.
            checkBoxOne.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (compoundButton.isChecked()) {
                    checkBoxTrough.setChecked(false);
                    checkBoxEach.setChecked(false);
                    checkBoxDay.setChecked(false);
                    checkBoxMonth.setChecked(false);
                    checkBoxYear.setChecked(false);
                    spinerHour.setSelection(0, false);
                    spinerMinute.setSelection(0, false);
                }
            });
            // Leaves the spinners alone, because the save step reads this mode's interval from
            // them.
            checkBoxTrough.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (compoundButton.isChecked()) {
                    checkBoxEach.setChecked(false);
                    checkBoxOne.setChecked(false);
                    checkBoxDay.setChecked(false);
                    checkBoxMonth.setChecked(false);
                    checkBoxYear.setChecked(false);
                }
            });
            // The reset to 00 can reach the spinner listeners; with both spinners at 00 they do
            // not mark "through".
            checkBoxEach.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (compoundButton.isChecked()) {
                    checkBoxTrough.setChecked(false);
                    checkBoxOne.setChecked(false);
                    checkBoxDay.setChecked(false);
                    checkBoxMonth.setChecked(false);
                    checkBoxYear.setChecked(false);
                    spinerHour.setSelection(0, false);
                    spinerMinute.setSelection(0, false);
                }
            });
            // Unchecking hides the weekday row and clears every day, so a later check starts from
            // an empty mask.
            checkBoxDay.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (compoundButton.isChecked()) {
                    checkBoxTrough.setChecked(false);
                    checkBoxEach.setChecked(false);
                    checkBoxOne.setChecked(false);
                    checkBoxMonth.setChecked(false);
                    checkBoxYear.setChecked(false);
                    spinerHour.setSelection(0, false);
                    spinerMinute.setSelection(0, false);
                    linLDayRepeat.setVisibility(View.VISIBLE);
                } else {
                    linLDayRepeat.setVisibility(View.GONE);
                    radio_d1.setChecked(false);
                    radio_d2.setChecked(false);
                    radio_d3.setChecked(false);
                    radio_d4.setChecked(false);
                    radio_d5.setChecked(false);
                    radio_d6.setChecked(false);
                    radio_d7.setChecked(false);
                }
            });
            checkBoxMonth.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (compoundButton.isChecked()) {
                    checkBoxTrough.setChecked(false);
                    checkBoxEach.setChecked(false);
                    checkBoxOne.setChecked(false);
                    checkBoxDay.setChecked(false);
                    checkBoxYear.setChecked(false);
                    spinerHour.setSelection(0, false);
                    spinerMinute.setSelection(0, false);
                }
            });
            checkBoxYear.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (compoundButton.isChecked()) {
                    checkBoxTrough.setChecked(false);
                    checkBoxEach.setChecked(false);
                    checkBoxOne.setChecked(false);
                    checkBoxDay.setChecked(false);
                    checkBoxMonth.setChecked(false);
                    spinerHour.setSelection(0, false);
                    spinerMinute.setSelection(0, false);
                }
            });
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Сообщение если не правильное значение интервала
    private void showSpinnerWarning(View view, AppCompatSpinner spinerMinute) {
        // Highlights the minute spinner while the snackbar is shown. When the snackbar is
        // dismissed, for any reason, the minute is forced to position 3 ("03") and the normal
        // background returns.
        Drawable drawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.alarm_shape_text);
        spinerMinute.setBackground(drawable);
        Snackbar.make(view, R.string.interval_repeat, BaseTransientBottomBar.LENGTH_SHORT).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                spinerMinute.setSelection(3, false);
                Drawable drawable1 = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.background_title);
                spinerMinute.setBackground(drawable1);
            }
        }).show();
    }

    //Изменение будильника
    @Override
    public void onChangeClick(int position, String item) {
        // The result tells the caller which file in which directory to edit; "planed" marks an
        // alarm from the planned list.
        String activeAlarm = showpanrep ? "planed" : "";
        Intent intent = new Intent();
        // The file name is taken from the activity's own list by position, not from item.
        intent.putExtra("change_file", arrayListAllarm.get(position));
        intent.putExtra("change_path", path_File_intent);
        intent.putExtra("bol_planed", activeAlarm);
        // The caller gets RESULT_OK with these extras only through this path.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDeleteClick(int position, String dateTime) { //удаление
        // Confirm_Delete defaults to true, so the dialog is shown until the user opts out.
        if (PREF_SETTING.getBoolean("Confirm_Delete", true)) { //если не отмечено больше не спрашивать
            View view = getLayoutInflater().inflate(R.layout.check_noshow, null);
            AppCompatCheckBox dontAskCheck = view.findViewById(R.id.check_dont);
            // Kept in the field so onPause can cancel it.
            alertDialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setTitle(R.string._del)
                    .setMessage(dateTime)
                    .setIcon(R.drawable.warning_24px)
                    .setNegativeButton(R.string.canseled, null)
                    .setPositiveButton(R.string._del, (dialog, whichButton) -> deleteItemList(position, true))
                    .setOnDismissListener(dialog -> {
                        // The dismiss listener runs after either button, so ticking the box and
                        // then cancelling still turns confirmation off.
                        adapter.notifyDataSetChanged();
                        if (dontAskCheck.isChecked()) {//если отмечено больше не спрашивать
                            SharedPreferences.Editor editor = PREF_SETTING.edit();//отказались
                            editor.putBoolean("Confirm_Delete", false);//перезаписываем состояние преференса
                            editor.apply();
                        }
                    })
                    .show();
        } else
            deleteItemList(position, false);//иначе удаляем
    }

    /**
     * The snackbar is shown only when fromDialog is false, that is, when the delete happened
     * without a confirmation dialog.
     */
    private void deleteItemList(int position, boolean fromDialog) {
        // The name is read before the file is deleted and the list reloaded, while position still
        // points to it.
        String fileAlarm = arrayListAllarm.get(position);
        String file = path_File_intent + File.separator + fileAlarm;//путь к удаляемому файлу
        if (new File(file).delete()) {//и если оно удалось
            // Passing the name makes updateAdapter remove its repeat entry after the reload.
            updateAdapter(fileAlarm);//обновление адаптера
            if (showpanrep) {//и если это удаление активаторв
                // Position 0 of the ascending planned list is the nearest alarm, so only deleting
                // it needs rescheduling. The position is the index from before updateAdapter reloaded
                // the list.
                if (position == 0) {//и если это первое время тогда нужно уведомить сервис
                    mFunctionClass.outList_setAlarm();
                    // Уведомляем сервис об изменениях
                    Intent updateIntent = new Intent("update_alarm_list");
                    // While this activity is started, its own receiver also gets this and reloads
                    // once more.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
                }
            }
            // A failed delete leaves the list and the repeat entry unchanged and only shows an
            // error toast.
            if (!fromDialog) Snackbar.make(recyclerView, R.string.task_del,
                    Snackbar.LENGTH_LONG).show();
        }//проверка на НЕ удалось
        else Toast.makeText(this, R.string.err_del, Toast.LENGTH_SHORT).show();
    }

    //оценка
    private void requestRating() {
        // Uses the Play in-app review API: first request a ReviewInfo, then launch the flow with
        // it. After a successful request the activity stays open whatever the launch does.
        // Starting from CountRating 1, three counted launches bring it to 4, and from then on back
        // always finishes directly.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnSuccessListener(aVoid -> {
                    // Counted only on a successful launch. A failed request or launch leaves the
                    // counter and the start date as they were; a failed request closes the screen.
                    int countRating = PREF_SETTING.getInt("CountRating", 1) + 1;
                    SharedPreferences.Editor editor = PREF_SETTING.edit();
                    editor.putInt("CountRating", countRating);
                    editor.putLong("StartWorkDate", new Date().getTime());
                    editor.apply();
                });
            } else finish();
        });
    }

    /**
     * Strips the extension the same way onRepeatClick does, so the key matches; nothing is written
     * when no entry exists.
     */
    private void verifyDelRepeat(String filename) {
        String alarm_time = filename.substring(0, filename.lastIndexOf("."));
        if (sPrefReapet.contains(alarm_time)) {
            SharedPreferences.Editor editor = sPrefReapet.edit();
            editor.remove(alarm_time);
            editor.apply();
        }
    }


    @Override
    public void onItemAlarmClick(int position, String dateTime, boolean playList) {
        // The path is built from the activity's list by index; dateTime is passed on separately.
        String pathName = path_File_intent + File.separator + arrayListAllarm.get(position);
        // One dialog is reused for every row; its file and title are replaced before each show,
        // and playList is passed through to show.
        audioPlayerDialog.updateDemonstrationFile(pathName, dateTime);
        audioPlayerDialog.show(playList);
    }

    @Override
    public void onUpdateCountWA(int listSize) {
        readSharewithout();
    }

    @Override
    public void onDialogClosed() {
        // Refreshes the rows after the player dialog closes.
        adapter.notifyDataSetChanged();
    }

    /**
     * Entry point for the receiver; it reloads without a deleted name, so no repeat entry is
     * touched.
     */
    private void updateList() {
        updateAdapter(null);
    }

    /**
     * Central reload. delFile, when given, is the deleted file's name, and its repeat entry is
     * removed after the list is rebuilt. retTitle runs again at the end so the count in the title
     * matches the new list.
     */
    private void updateAdapter(String delFile) {
        retListing();
        // readSharewithout is evaluated after retListing, so it works on the reloaded list.
        adapter.upDateAll(path_File_intent, arrayListAllarm, readSharewithout());
        adapter.notifyDataSetChanged();
        if (delFile != null) verifyDelRepeat(delFile);
        retTitle();
    }

    /**
     * Only the "COMPLETED" list computes the without-action entries and shows or hides their
     * panel; other kinds get an empty list and the panel is left as it is. Example: two entries
     * make the panel text the woutaction string followed by "2".
     */
    private ArrayList<String> readSharewithout() {
        ArrayList<String> arrayListWA = new ArrayList<>();
        //если открываем  завершенные
        if (intentTitle.equals("COMPLETED")) {
            arrayListWA = mFunctionClass.retArrayWithoutAction(arrayListAllarm);//получаем лист ФАЙЛОВ
            if (arrayListWA.size() != 0) {//если действия "несделанные" есть
                linLWithout.setVisibility(View.VISIBLE);//показываем лайаут
                txtWithoutCount.setText(getString(R.string.woutaction).concat(String.valueOf(arrayListWA.size())));//пишем на кнопке количество
            } else linLWithout.setVisibility(View.GONE);//если задания нет, скрываем лайаут
        }
        return arrayListWA;
    }

}
