/*
 * Runs on each global layout pass of the preview and does its one-time setup on the first pass
 * where the height is usable; it then unregisters itself, so later layouts do not repeat the
 * setup.
 */
package cloud.ixmerio.sdk

import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import cloud.ixmerio.sdk.common.extension.toDp

/**
 * Once the preview has a usable height, notifies the initialize listener, sets the close button
 * margin based on that height, then detaches itself.
 */
class PreviewGlobalLayoutListener(
    private val preview: IxmeRioPlayerPreview,
) : OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // A height below 10 px counts as not laid out yet; returning early keeps the listener
        // attached, so the next pass tries again.
        if (preview.height < 10) {
            return
        }
        preview.onInitializeListener?.onInit(preview)
        // Previews shorter than 200.toDp get 6.toDp margins on all four sides and taller ones get
        // 8.toDp; if the close button's params aren't MarginLayoutParams, its margins stay
        // unchanged.
        if (preview.height.toFloat() < 200.toDp(preview.context)) {
            (preview.closeButton.layoutParams as? MarginLayoutParams)?.setMargins(
                6.toDp(preview.context).toInt(),
                6.toDp(preview.context).toInt(),
                6.toDp(preview.context).toInt(),
                6.toDp(preview.context).toInt(),
            )
        } else {
            (preview.closeButton.layoutParams as? MarginLayoutParams)?.setMargins(
                8.toDp(preview.context).toInt(),
                8.toDp(preview.context).toInt(),
                8.toDp(preview.context).toInt(),
                8.toDp(preview.context).toInt(),
            )
        }
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
