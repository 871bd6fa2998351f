package net.gardavex.nim.common.util.sys;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class SysInfoUtil {
    /**
     * True when the app's task already held other screens, so the caller was started on top of a
     * running app (brought back from the background) rather than as a fresh start.
     */
    public static boolean stackResumed(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info.numActivities > 1) {
                return true;
            }
        }
        return false;
    }
}
