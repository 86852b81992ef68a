package cloud.ixmerio.sdk

import kotlinx.coroutines.delay

/**
 * Restarts the preview after a 30 second delay.
 */
internal class IxmeRioPlayerPreviewClose(private val preview: IxmeRioPlayerPreview) {
    suspend operator fun invoke() {
        // 30000 ms; cancelling the calling coroutine here skips the restart.
        delay(30000)
        preview.start()
    }
}
