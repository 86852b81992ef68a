/*
 * Brings the host app's own tasks back to the foreground through appTasks, preferring the task
 * whose base intent carries the launcher category. With no such task, API 23 and up raises every
 * matching task, while older versions raise only the first task. Any exception is logged and
 * reported as false.
 */
package cloud.ixmerio.sdk.extension

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import cloud.ixmerio.sdk.IxmeRioPlayerActivity
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

/**
 * the extension to reduce a code for bring out the client app
 */
@SuppressLint("NewApi")
fun ActivityManager.pullUpClientApp(): Boolean {
    return try {
        // Below API 21 the app task list cannot be read, so the call reports false without moving
        // anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false
        val tasks = appTasks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tasks.findLauncherTask()?.moveToFront()
                ?: run {
                    // No launcher task: bring every task with a base activity other than the player to front
                    tasks.forEach {
                        if (it.taskInfo.baseActivity?.className != IxmeRioPlayerActivity::class.java.name
                                && it.taskInfo.baseActivity?.let { true } ?: run { false }) {
                            it.moveToFront()
                        }
                    }
                }
        } else {
            tasks.findLauncherTask()
                ?.moveToFront()
                ?: run {
                    tasks.firstOrNull()?.moveToFront()
                }
        }
        // True only means no exception was thrown; it is also returned when there was no task to
        // move.
        true
    } catch (e: Exception) {
        e.errorIxmeRioLog()
        false
    }
}

/**
 * Use [android.os.Build.VERSION_CODES.LOLLIPOP]
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
private fun List<ActivityManager.AppTask>.findLauncherTask(): ActivityManager.AppTask? {
    // A base intent with no categories counts as not a launcher task, and the first match in list
    // order wins.
    return find {
        it.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER) ?: false
    }
}
