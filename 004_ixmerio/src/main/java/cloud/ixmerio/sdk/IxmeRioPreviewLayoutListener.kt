/*
 * Calls the preview's init listener once, after the first layout at least 10 pixels tall, then
 * unregisters itself.
 */
package cloud.ixmerio.sdk

import android.view.ViewTreeObserver

private class IxmeRioPreviewLayoutListener(private val preview: IxmeRioPreview) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Shorter layouts leave the listener registered, so a later layout pass can trigger it.
        if (preview.height < 10) return
        preview.onInitializeListener?.onInit(preview)
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
        preview.initLayoutListener = null
    }
}
