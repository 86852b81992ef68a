/*
 * Suspends for 300 ms without blocking the thread, then calls videoPlay(true).
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.videoProgressReset() {
    delay(300)
    videoPlay(true)
}
