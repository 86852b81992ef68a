/*
 * Pauses the preview when present; a null preview is ignored.
 */
package cloud.ixmerio.sdk

internal class ShowPopupPauseAction(private val preview: IxmeRioPlayerPreview?) : () -> Unit {
    override fun invoke() {
        preview?.pause()
    }
}
