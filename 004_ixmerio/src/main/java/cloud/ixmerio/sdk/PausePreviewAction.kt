/*
 * Callback that pauses the held preview; a null preview is ignored.
 */
package cloud.ixmerio.sdk

internal class PausePreviewAction(
    private val preview: IxmeRioPreview?
) : () -> Unit {
    override fun invoke() {
        preview?.pause()
    }
}
