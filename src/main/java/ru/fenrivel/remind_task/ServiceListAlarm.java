package ru.fenrivel.remind_task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

//Cделано что бы сохранить пропущенные напоминания,вообщем что бы показать в каталоге 
//количество прошедших напоминаний
public class ServiceListAlarm extends Service {
    public ServiceListAlarm() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FunctionClass functionClass = new FunctionClass(getApplicationContext());
        functionClass.outList_setAlarm();//запись списка напоинаний для получения информации.

        // Runs off the main thread so onStartCommand returns at once; this thread stops the
        // service itself when done.
        Thread t = new Thread(()-> {
            String missedPath = getFilesDir().getAbsolutePath() + "/MissedA";
            int missedSave = this.getSharedPreferences("SONGFILE",MODE_PRIVATE).getInt("misedSAVE",0);//реквизиты сохраненной инфы

            // Pruning runs only when the saved count exceeds 1.
            if (missedSave>1 ){//если сохранено больще 1 уведомления об уведомлении то надо удалить
                functionClass.delsavAlarmOld(missedPath,missedSave);
            }

            List<String>missedList = functionClass.getListFile(missedPath);// список сохраненных напоминаний
            List<String>todayList = functionClass.filterTodayTimestamps(missedList);// список сохраненных напоминаний за сегодня чтобы добавить в текст
            int todaySize = todayList.size();

            // The channel must exist before the notification is posted to it.
            NotificationHelper.createNotificationChannelsMissed(this);// создаём канал неповторяя точно так же не повторяя ид неважно
            NotificationHelper.showNotificationMissed(this,missedList.size(),todaySize);//сам показ

            stopForeground(true);
            stopSelf();
        });
        t.start();
        // Not sticky: if the system kills the service, it is not restarted and this run's
        // notification is lost.
        return START_NOT_STICKY;
    }
}
