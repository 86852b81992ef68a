/*
 * Closing a popup clears the fullscreen-transition flag, resets the IxmeRio status to None, then
 * releases and destroys the preview if there is one.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.IxmeRioBasePreview

private class IxmeRioPreviewPopupCloseAction(private val preview: IxmeRioPreview?) : (() -> Unit) {
    override fun invoke() {
        IxmeRioBasePreview.Companion.transitioningToFullscreen = false
        IxmeRio.status = IxmeRio.Status.None
        preview?.release()
        preview?.destroy()
    }
}
