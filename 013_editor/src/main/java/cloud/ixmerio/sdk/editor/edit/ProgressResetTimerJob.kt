/*
 * Runs a once-per-second loop in the caller's coroutine scope, calling the activity's
 * videoProgressReset while the video plays and the activity is at least resumed. When either
 * condition fails it cancels the whole scope; the cancellation is thrown at the next delay and
 * swallowed by the catch, so the function returns quietly.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.progressResetTimerJob(
    activity: IxmeRioVideoEditorActivity,
) {
    if (!isActive) {
        cancel()
        return
    }
    try {
        repeat(Int.MAX_VALUE) {
            val state = activity.lifecycle.currentState
            if (activity.cropVideoView.isPlaying && state.isAtLeast(Lifecycle.State.RESUMED)) {
                activity.videoProgressReset()
            } else {
                cancel()
            }
            delay(1000)
        }
    } catch (ignored: Exception) {}
}
