/*
 * Waits 100 ms, then starts playback with videoPlay(true).
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.playAfterPrepareDelay() {
    delay(100)
    videoPlay(true)
}
