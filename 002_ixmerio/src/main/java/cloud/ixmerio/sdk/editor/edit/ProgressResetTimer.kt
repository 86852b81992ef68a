/*
 * Runs a once-per-second loop on the receiver scope that calls videoProgressReset on the activity
 * while the video is playing and the activity is at least resumed.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.progressResetTimer(
    activity: IxmeRioVideoEditorActivity
) {
    if (!this.isActive) {
        this.cancel()
        return
    }
    try {
        repeat(Int.MAX_VALUE) {
            val state = activity.lifecycle.currentState
            val isPlaying = activity.cropVideoView.isPlaying
            if (isPlaying && state.isAtLeast(Lifecycle.State.RESUMED)) {
                activity.videoProgressReset()
            } else {
                // Otherwise the scope is cancelled, so the next delay throws a cancellation
                // exception; the catch swallows it and the loop ends.
                this.cancel()
            }
            delay(1000)
        }
    } catch (e: Exception) {
        // Cancellation or any other failure simply ends the timer
    }
}
