/*
 * Waits 30 seconds in the calling coroutine, then calls start on the preview.
 */
package cloud.ixmerio.sdk

import kotlinx.coroutines.delay

internal suspend fun IxmeRioPreview.closeAfterDelay() {
    delay(30000)
    this.start()
}
