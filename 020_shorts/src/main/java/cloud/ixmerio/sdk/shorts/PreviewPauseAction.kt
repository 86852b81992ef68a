/*
 * Wraps a preview as a no-argument callback that pauses its video.
 */
package cloud.ixmerio.sdk.shorts

internal class PreviewPauseAction(val preview: IxmeRioShortformPreview) : (() -> Unit) {
    override fun invoke() {
        preview.pauseVideo()
    }
}
