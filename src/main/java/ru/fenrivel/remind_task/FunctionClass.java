/*
 * Keeps reminder alarms as files in the app's files/MAlarm folder, each named by its trigger time
 * in epoch milliseconds plus an extension. outList_setAlarm scans that folder and moves past-due
 * files to files/MissedA. For each past-due file with a repeat rule in the "REAPET_ALARM"
 * preferences, it first makes a copy at the next time, which ret_Day_Count and verifyDate work
 * out. It then schedules the earliest file left with AlarmManager and stores its name as
 * "NEXTFILE" in "SONGFILE". The remaining helpers parse and format these timestamp names, prune
 * files, and read permission state and "WITHOUT_ACTION_ALARM" entries.
 */
package ru.fenrivel.remind_task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only a Context; every method reaches preferences, files and system services through it, so
 * instances are cheap to create per call site.
 */
public class FunctionClass {
    private final Context context;

    public FunctionClass(Context context){
        this.context = context;
    }

    /**
     * Returns the name of the file now scheduled. Returns "" when nothing is scheduled or
     * scheduling fails. Returns null when Android 12+ denies exact alarms, in which case any
     * earlier alarm is also cancelled.
     */
    public String outList_setAlarm(){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStart.class);
        // The intent and request code 0 are the same on every call, so the same PendingIntent is
        // matched each time: a new set replaces the one pending alarm, and cancel removes it.
        PendingIntent pend = PendingIntent.getBroadcast(context,0,intent ,PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences sh = context.getSharedPreferences("SONGFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editSH = sh.edit();
        SharedPreferences repeat_sh = context.getSharedPreferences("REAPET_ALARM",Context.MODE_PRIVATE);
        SharedPreferences.Editor repeat_editSH = repeat_sh.edit();
        File alarmDIr = new File(context.getFilesDir().getAbsolutePath() + "/MAlarm");
        File missed_AlarmDIr = new File(context.getFilesDir().getAbsolutePath() + "/MissedA");
        ArrayList<String> outFile =  getListFile(alarmDIr.getAbsolutePath());
        ArrayList<String> onlyNumberFile = new ArrayList<>();
        Date now = new Date();
        //сразу перебираем все файлы
        for(String str:outFile){
            // A name without a usable extension gives "" here, which fails parseLong just below;
            // such files are neither moved nor scheduled.
            String fNmWout= getFileNameWithoutExtension(str);
            long time_milis;
            try {
                time_milis = Long.parseLong(fNmWout);
            }catch (NumberFormatException nfe){
                continue;
            }
            // A base time earlier than now, e.g. 1000 ms after the epoch, counts as missed even if
            // it is only a second old.
            if (now.after(new Date(time_milis))){//проверка просроченных данных
                String urDirFile= alarmDIr.getAbsolutePath()+File.separator+str;
                File fil=new File(urDirFile);
                if (fil.exists()){
                    // Repeat rules are keyed by base name without extension, the same key under
                    // which the copy's rule is stored below.
                    String pt_repet =repeat_sh.getString(fNmWout,null );
                    if (pt_repet!=null){
                        // The next occurrence is counted from the missed alarm's own time, not
                        // from now; verifyDate shifts it if that name is taken.
                        String newFileNmWout = ret_Day_Count(alarmDIr.getAbsolutePath(),pt_repet,fNmWout);
                        String exe = getFileExtension(str);

                        if (newFileNmWout!=null && exe.length()!=0 ){
                            try {
                                copyFileAlarm(alarmDIr.getAbsolutePath()+File.separator
                                        +str,alarmDIr.getAbsolutePath()+File.separator
                                        +newFileNmWout+exe);  //копируем будильник и вносим в список с перповторениями или без
                                // The copy becomes a candidate in this same pass, so it can be the
                                // alarm scheduled below.
                                onlyNumberFile.add(newFileNmWout+exe);
                                repeat_editSH.putString(newFileNmWout, pt_repet);
                                if (repeat_sh.contains(fNmWout)) {
                                    // Moves the rule to the copy's key so the missed original no
                                    // longer carries it.
                                    repeat_editSH.remove(fNmWout);
                                }
                                repeat_editSH.apply();
                            }catch (IOException e){
                                // On a failed copy the rule stays under the old key, and the
                                // original still moves to MissedA below.
                                Toast.makeText(context,"Error" ,Toast.LENGTH_SHORT).show();
                            }

                        }else Toast.makeText(context, context.getString(R.string.error_repeat),Toast.LENGTH_SHORT).show();
                        //копирование просроченного будильника с повтарябщимся значением
                    }

                    // Every past-due file found on disk is moved, whether or not it repeats; the
                    // copy, not the original, continues the series.
                    String urNewFile = missed_AlarmDIr.getAbsolutePath()+File.separator+str;
                    boolean ret = fil.renameTo(new File(urNewFile));//переносим в упущенные будильники
                    if (!ret){
                        Toast.makeText(context,context.getString(R.string.erorr_copy), Toast.LENGTH_SHORT).show();
                    }
                }
            } else onlyNumberFile.add(str);
        }
        // This is a string sort; it matches time order when bases have equal digit counts, as
        // 13-digit millisecond times do.
        Collections.sort(onlyNumberFile);
        if (onlyNumberFile.size()!=0 && onlyNumberFile.get(0)!=null){
            String fileName = onlyNumberFile.get(0);
            String nameWithoutExt = getFileNameWithoutExtension(fileName);
            long alarmTimeMilis;
            try {
                alarmTimeMilis= Long.parseLong(nameWithoutExt);
            } catch (NumberFormatException e) {
                Toast.makeText(context,"Error " + e.getMessage(), Toast.LENGTH_LONG).show();
                return "";
            }
            //таймштамп в милисекундах

            try {
                boolean isAlarmSet;
                // Without the Android 12+ exact-alarm permission, the previous alarm is cancelled
                // so no stale alarm fires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!am.canScheduleExactAlarms()) {
                        canselAlarm(am,pend,editSH);
                        return null;
                    }
                }
                isAlarmSet = scheduleExactAlarm(am, alarmTimeMilis, pend);

                if (isAlarmSet){
                    // NEXTFILE keeps the full file name with extension, so readers can open the
                    // file that will fire.
                    editSH.putString("NEXTFILE", fileName);
                    editSH.apply();
                    return fileName;
                }
                else {
                    Toast.makeText(context,R.string.err_noalarm,Toast.LENGTH_LONG).show();
                    // A failed schedule also clears the old alarm and NEXTFILE, so they never
                    // point at an alarm that is not set.
                    canselAlarm(am,pend,editSH);
                }
            } catch (SecurityException e) {
                Toast.makeText(context,R.string.err_noalarm,Toast.LENGTH_SHORT).show();
            }

        }else canselAlarm(am,pend,editSH);
        return "";
    }
    /**
     * Cancels the single app alarm and drops NEXTFILE together, keeping the preference in step
     * with AlarmManager.
     */
    private void canselAlarm(AlarmManager am, PendingIntent pend, SharedPreferences.Editor editSH){
        am.cancel(pend);
        editSH.remove("NEXTFILE");
        editSH.apply();
    }

    /**
     * RTC_WAKEUP uses wall-clock time and wakes the device, and AllowWhileIdle lets it fire in
     * Doze; a SecurityException becomes false.
     */
    private boolean scheduleExactAlarm(AlarmManager am, long alarmTimeMilis, PendingIntent pend) {
        // Для Android 12+ требуется разрешение
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeMilis, pend);
            return true;
        } catch (SecurityException e) {
            return false;
        }

    }

    /**
     * Byte copy that overwrites outputPath. Open or copy errors are reported by a toast inside
     * this method and thrown on to the caller.
     */
    public void copyFileAlarm(String inputPath, String outputPath) throws IOException {
        File outFile = new File(outputPath);
        File inputFile = new File(inputPath);

        try (InputStream inputStream = Files.newInputStream(inputFile.toPath());
             OutputStream outputStream = Files.newOutputStream(outFile.toPath())){
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((length = inputStream.read(buffer)) > 0 ) {
                outputStream.write(buffer, 0, length);
            }

        }catch (IOException e){
            Toast.makeText(context,"Error " + e.getMessage(),Toast.LENGTH_SHORT).show();
            throw e;
        }
    }

    // функция поиска файлов в дирректории
    public ArrayList<String> getListFile(String parentDIRPath){
        // Returns bare names, not paths. Subfolders are skipped, and a missing or unreadable
        // folder gives an empty list because listFiles returns null.
        ArrayList<String> inFiles = new ArrayList<>();
        File parentDir = new File(parentDIRPath);
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File fil:files){
                if ( fil.isFile()){
                    inFiles.add(fil.getName()); //только файлы
                }
            }
        }
        return inFiles;
    }

    /**
     * Unlike getListFile, this also includes folder names. Names with no usable extension are
     * dropped because the helper returns "" for them; verifyDate uses this list to detect name
     * collisions.
     */
    public ArrayList <String> findFileNoExe(String parentDIRPath){//функция поиска файлов в директории без раширения
        ArrayList<String> inFiles_noEXE = new ArrayList<>();
        File parentDir = new File(parentDIRPath);
        String[] names = parentDir.list();
        if (names != null) {
            for (String str:names){
                String baseName= getFileNameWithoutExtension(str);
                if (baseName.length()!=0){
                    inFiles_noEXE.add(baseName);
                }
            }
        }
        return inFiles_noEXE;
    }

    /**
     * Takes a full file name; everything from the last dot on is cut off. A name without a dot
     * makes substring throw. Returns "0" when no rule is stored.
     */
    public String retRepeatSTR(String times){
        SharedPreferences repeat_shS = context.getSharedPreferences("REAPET_ALARM", Context.MODE_PRIVATE);
        String timesF= times.substring(0, times.lastIndexOf("."));
        return repeat_shS.getString(timesF,"0");
    }

    /**
     * Keeps the first startPOS names in descending string order and deletes the rest. With 25
     * files and startPOS 20, the 5 lowest names go, along with their WITHOUT_ACTION_ALARM entries.
     */
    public void delsavAlarmOld(String dirPath, int startPOS){
        int delInt=0;
        SharedPreferences shSleepT = context.getSharedPreferences("WITHOUT_ACTION_ALARM",Context.MODE_PRIVATE);
        SharedPreferences.Editor eSharedPr = shSleepT.edit();
        ArrayList<String> listFilAlarm = getListFile(dirPath);
        listFilAlarm.sort(Collections.reverseOrder());//сортируем в порядке убывания
        for (int i = startPOS; i<listFilAlarm.size();i++){
            String fileName = listFilAlarm.get(i);
            File temp = new File(dirPath,fileName);
            temp.delete();
            if (shSleepT.contains(fileName)) {
                eSharedPr.remove(fileName);
                delInt++;
            }
        }
        // Preferences are written only when at least one entry was actually removed.
        if (delInt>0){
            eSharedPr.apply();
        }
    }

    /**
     * Returns the next trigger time as a millisecond string, or null if the rule is not understood
     * or a number fails to parse. 't' plus HHMM adds hours and minutes; 'w', 'd' and 'm' plus N
     * add weeks, days or months; "12" adds a year, "1" a month, and an 8-character string is a
     * weekday mask.
     */
    public String ret_Day_Count(String alarmDir, String pt_repet, String time){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            calendar.setTimeInMillis(Long.parseLong(time));
            // An empty rule makes charAt throw StringIndexOutOfBoundsException, which the
            // NumberFormatException catch does not handle.
            switch (pt_repet.charAt(0)) {
                case 't':
                    // For "t0130", substring(1,3) gives "01" and substring(3,5) gives "30", so 1 h
                    // 30 min are added.
                    String timeF_H = pt_repet.substring(1,3);
                    String timeF_M = pt_repet.substring(3,5);
                    calendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt(timeF_H));
                    calendar.add(Calendar.MINUTE,Integer.parseInt(timeF_M));
                    return verifyDate(calendar,alarmDir);
                case 'w':
                    calendar.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(pt_repet.substring(1)));
                    return verifyDate(calendar, alarmDir);
                case 'd':
                    calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(pt_repet.substring(1)));
                    return verifyDate(calendar,alarmDir);
                case 'm':
                    calendar.add(Calendar.MONTH, Integer.parseInt(pt_repet.substring(1)));
                    return verifyDate(calendar,alarmDir);
            }
            // "12" and "1" begin with digits, so they pass the switch and are matched here.
            if (pt_repet.equals("12")){
                calendar.add(Calendar.YEAR,1);
                return verifyDate(calendar,alarmDir);
            }
            if (pt_repet.equals("1")){
                calendar.add(Calendar.MONTH,1);
                return verifyDate(calendar,alarmDir);
            }
            // маска дней недели: 8 символов, индекс 1..7 соответствует DAY_OF_WEEK
            if (pt_repet.length() == 8) {
                // Steps forward from the day after the alarm's weekday, wrapping 7 back to 1;
                // count is the number of days moved. For a Friday (6) alarm and mask "00100000",
                // day 7 gives count 1, day 1 gives count 2, and day 2 gives count 3, so 3 days are
                // added to reach Monday.
                char[] strT = pt_repet.toCharArray();
                int count = 1;
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                // Seven steps cover a full week, so the same weekday one week later is checked
                // last; a mask with no '1' falls through to null.
                for (int i = 1; i < strT.length; i++){
                    day++;
                    if (day>7) day=1;
                    try {
                        if (strT[day]=='1'){
                            calendar.add(Calendar.DAY_OF_MONTH,count);
                            return verifyDate(calendar,alarmDir);
                        }
                    }catch (IndexOutOfBoundsException e){
                        return null;
                    }
                    count++;
                }
            }
        } catch (NumberFormatException e) {
            // Bad digits in the time or in the rule's number both end here, leading to the null
            // return below.
            Toast.makeText(context,"Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return null;
    }
    /**
     * While a file in path already has this base name, the time moves on by 20 seconds (second 20
     * of its minute at first) so the new file name differs. calen is changed in place.
     */
    private String verifyDate(Calendar calen, String path) {
        String data = String.valueOf(calen.getTimeInMillis());
        // The name list is read once; the loop checks only collisions with files present at this
        // moment.
        ArrayList<String> filesList = findFileNoExe(path);
        while (filesList.contains(data)){
            calen.add(Calendar.SECOND,20);
            calen.set(Calendar.MILLISECOND,0);
            data=String.valueOf(calen.getTimeInMillis());
        }
        return data;
    }

    /**
     * Lines are joined without separators, so line breaks are lost. On a read error, the text read
     * so far, possibly empty, is returned after a toast.
     */
    public String loadText(String path){
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            Toast.makeText(context, e.getMessage(),Toast.LENGTH_SHORT).show();
        } finally {
            if (br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    Toast.makeText(context, e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }
        return text.toString();
    }

    /**
     * Follows the device's 12/24-hour setting; 13:05:09 comes out as "13:05:09" or "01:05:09 PM".
     */
    public String retStringLocaleTime(Date getTime){
        SimpleDateFormat sdf;
        boolean is24format = android.text.format.DateFormat.is24HourFormat(context);
        if (is24format) sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        else sdf = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        return sdf.format(getTime);
    }

    public String retStringLocaleDate(Date getDate){
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        return df.format(getDate);
    }

    /**
     * Turns a timestamp file name into "short date - time". It returns "---" when the base is not
     * a number and throws when the name has no dot.
     */
    public String retFormatStr(String time){
        String timeF= time.substring(0, time.lastIndexOf("."));
        Date date;
        try {
            date = new Date(Long.parseLong(timeF));
            return retStringLocaleDate(date) +" - "+ retStringLocaleTime(date);
        } catch (NumberFormatException e) {
            Toast.makeText(context,"Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return "---";
    }

    /**
     * Removes the year and one separator next to it from the locale's short pattern. "dd.MM.yy"
     * loses ".yy" and becomes "dd.MM"; "M/d/yy" becomes "M/d".
     */
    public String retDayMonth(Date date){
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        String dateP =sdf.toPattern();
        String dayMonthPattern = dateP.replaceAll("[/\\-.]?y+[/\\-.]?","").trim();
        SimpleDateFormat df2 = new SimpleDateFormat(dayMonthPattern, Locale.getDefault());
        return df2.format(date);
    }

    /**
     * True when the system exempts this package from battery optimization.
     */
    public boolean hasWhiteList(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public boolean hasOwerlay(){
        return Settings.canDrawOverlays(context);
    }

    /**
     * Counts whole days by integer division, so 3.9 days counts as 3: with dayPassed 3, at least 4
     * full days must pass. A missing key defaults to now, giving 0 days.
     */
    public boolean countDayPassed(String key, int dayPassed){
        SharedPreferences sh = context.getSharedPreferences("SONGFILE",Context.MODE_PRIVATE);
        long savedTime = sh.getLong(key,new Date().getTime());
        long daysDiffMilis = new Date().getTime() - savedTime;
        long days = daysDiffMilis / AlarmManager.INTERVAL_DAY;
        return days>dayPassed;
    }
    /**
     * Cuts at the last dot: "a.b.c" gives "a.b". It returns "" for null, for names with no dot, a
     * leading dot only (".x") or a trailing dot ("x.").
     */
    public String getFileNameWithoutExtension(String fileName) {
        if (fileName == null) {
            return "";
        }

        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(0, lastDotIndex);
        }
        return "";
    }

    /**
     * Keeps the dot and everything after the last one: "a.b.c" gives ".c". A name with no dot
     * gives "".
     */
    public String getFileExtension(String fileName){
        if (fileName == null || fileName.lastIndexOf('.') == -1) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.'));
    }

    /**
     * Below Android 12 no exact-alarm permission exists, so it reports granted.
     */
    public boolean hasSheduleAlarm(){
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            granted = am.canScheduleExactAlarms();
        }else granted=true;
        return granted;
    }

    /**
     * Keeps entries whose base time falls in local today, 00:00:00.000 to 23:59:59.999 inclusive.
     * Input order is kept, and entries whose base does not parse are skipped.
     */
    public List<String> filterTodayTimestamps(List<String> timestamps) {
        List<String> result = new ArrayList<>();
        // Получаем текущее время и дату
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        long startOfDay = calendarStart.getTimeInMillis();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
        calendarEnd.set(Calendar.MINUTE, 59);
        calendarEnd.set(Calendar.SECOND, 59);
        calendarEnd.set(Calendar.MILLISECOND, 999);
        long endOfDay = calendarEnd.getTimeInMillis();

        for (String timestamp : timestamps) {
            try {
                long timestampLong = Long.parseLong(getFileNameWithoutExtension(timestamp));
                if (timestampLong >= startOfDay && timestampLong <= endOfDay) {
                    result.add(timestamp);
                }
            } catch (NumberFormatException e) {
                // Пропускаем некорректные данные
            }
        }
        return result;
    }

    /**
     * Returns the stored WITHOUT_ACTION_ALARM keys that are also in the list, in the map's order,
     * not the list's. When none match, all stored entries are erased.
     */
    public ArrayList<String> retArrayWithoutAction(ArrayList<String> currentListFile){
        SharedPreferences sharedPreferencesWithoutAction = context.getSharedPreferences("WITHOUT_ACTION_ALARM",Context.MODE_PRIVATE);
        Map<String, ?> entries =sharedPreferencesWithoutAction.getAll();
        ArrayList<String> keys= new ArrayList<>(entries.keySet());
        keys.retainAll(currentListFile);
        if (keys.size() == 0){
            clearShareWithout();
        }
        return keys;
    }

    public void clearShareWithout(){ //функция производит очистку файла с будильниками
        SharedPreferences sh = context.getSharedPreferences("WITHOUT_ACTION_ALARM",Context.MODE_PRIVATE);
        SharedPreferences.Editor shE = sh.edit();
        shE.clear();
        shE.apply();
    }

    /**
     * Sets the HelpPushTime flag in SONGFILE to true; nothing here ever resets it.
     */
    public void saveShareHelpPush() {
        SharedPreferences sh = context.getSharedPreferences("SONGFILE",Context.MODE_PRIVATE);
        SharedPreferences.Editor shE = sh.edit();
        shE.putBoolean("HelpPushTime", true);
        shE.apply();
    }




}
