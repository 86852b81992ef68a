/*
 * One-shot layout listener that picks the close button margins from the preview's measured height,
 * then unregisters itself.
 */
package cloud.ixmerio.sdk.shorts

import android.view.ViewGroup
import android.view.ViewTreeObserver

import cloud.ixmerio.sdk.common.extension.toPx

class IxmeRioShortformPreviewLayoutListener(private val preview: IxmeRioShortformPreview) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Under 10 px the preview is treated as unmeasured, and returning keeps the listener
        // registered for a later layout pass.
        if(preview.height < 10) return

        // Short previews get tighter close button margins
        if(preview.height < 200.toPx(preview.context)) {
            preview.closeButton.layoutParams.run {
                if(this is ViewGroup.MarginLayoutParams) {
                    setMargins(6.toPx(preview.context).toInt(), 6.toPx(preview.context).toInt(), 6.toPx(preview.context).toInt(), 6.toPx(preview.context).toInt())
                }
            }
        } else {
            preview.closeButton.layoutParams.run {
                if(this is ViewGroup.MarginLayoutParams) {
                    setMargins(8.toPx(preview.context).toInt(), 8.toPx(preview.context).toInt(), 8.toPx(preview.context).toInt(), 8.toPx(preview.context).toInt())
                }
            }
        }
        // Changing layoutParams in place does not start a layout by itself, so the new margins
        // need this request to take effect.
        preview.closeButton.requestLayout()
        // Removing the listener here means the margins are applied once for each registration.
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
