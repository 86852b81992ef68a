/*
 * Waits 300 ms, then starts playback with videoPlay(true).
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.playAfterCompleteDelay() {
    delay(300)
    videoPlay(true)
}
