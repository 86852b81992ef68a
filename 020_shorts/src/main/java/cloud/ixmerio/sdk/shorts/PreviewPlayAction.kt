/*
 * Wraps a preview as a no-argument callback that starts its video.
 */
package cloud.ixmerio.sdk.shorts

internal class PreviewPlayAction(val preview: IxmeRioShortformPreview) : (() -> Unit) {
    override fun invoke() {
        preview.playVideo()
    }
}
