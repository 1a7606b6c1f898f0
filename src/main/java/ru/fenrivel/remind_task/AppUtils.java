/*
 * Reports whether the app's own process is in the foreground by scanning the running processes
 * that the ActivityManager returns.
 */
package ru.fenrivel.remind_task;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppUtils {

    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();

        if (processInfoList != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                // A process counts only if its name equals the package name exactly and its
                // importance is IMPORTANCE_FOREGROUND; a null manager or a null list gives false.
                if (processInfo.processName.equals(packageName) &&
                        processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

}
