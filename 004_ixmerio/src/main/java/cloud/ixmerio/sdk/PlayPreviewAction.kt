/*
 * Callback that starts playback of the held preview; a null preview is ignored.
 */
package cloud.ixmerio.sdk

internal class PlayPreviewAction(
    private val preview: IxmeRioPreview?
) : () -> Unit {
    override fun invoke() {
        preview?.play()
    }
}
