/*
 * Waits 300 ms after playback completes, then forces playback again.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

suspend fun IxmeRioVideoEditorActivity.playAfterCompleteDelay(){
    delay(300)
    videoPlay(isReset = true)
}
