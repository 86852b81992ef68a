/*
 * Sets the preview's close-button margins once, after the preview has been laid out with a height
 * of at least 10. Shorter previews get the 6 value and taller ones the 8 value.
 */
package cloud.ixmerio.sdk.shorts

import android.view.ViewGroup
import android.view.ViewTreeObserver
import cloud.ixmerio.sdk.common.extension.toDp

class ShortformPreviewLayoutListener(private val preview: IxmeRioShortformPreview) : ViewTreeObserver.OnGlobalLayoutListener{
    override fun onGlobalLayout() {
        // Below 10 the listener stays registered and tries again on the next layout pass.
        if(preview.height < 10) return
        // Small previews get tighter close-button margins
        if(preview.height < 200.toDp(preview.context)) {
            (preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                setMargins(6.toDp(preview.context).toInt(),6.toDp(preview.context).toInt(),6.toDp(preview.context).toInt(),6.toDp(preview.context).toInt())
            }
        } else {
            (preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                setMargins(8.toDp(preview.context).toInt(), 8.toDp(preview.context).toInt(), 8.toDp(preview.context).toInt(), 8.toDp(preview.context).toInt())
            }
        }
        // Requests a new layout so the changed margins take effect.
        preview.closeButton.requestLayout()
        // Removing itself makes the margin choice one-shot, so later height changes keep the first
        // margins.
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
