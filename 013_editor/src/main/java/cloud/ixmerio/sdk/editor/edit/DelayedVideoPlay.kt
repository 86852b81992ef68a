/*
 * Waits 300 ms, then resumes playback through videoPlay(true); if the calling coroutine is
 * cancelled during the wait, playback never starts.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun delayedVideoPlay(activity: IxmeRioVideoEditorActivity) {
    delay(300)
    activity.videoPlay(true)
}
