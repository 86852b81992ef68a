/*
 * Waits 100 ms after the player is prepared, then forces playback to start.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

suspend fun IxmeRioVideoEditorActivity.playAfterPrepareDelay(){
    delay(100)
    videoPlay(isReset = true)
}
