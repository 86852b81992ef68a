/*
 * One-shot layout listener that sets the top dim's visibility once the preview has a usable
 * height, then unregisters itself.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View
import android.view.ViewTreeObserver

import cloud.ixmerio.sdk.common.extension.toPx

class IxmeRioShortformPreviewCloseButtonLayoutListener(
    private val preview: IxmeRioShortformPreview,
    private val canUse: Boolean
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Under 10 px the preview is treated as not yet measured, and returning here keeps the
        // listener registered for the next layout pass.
        if (preview.height < 10) return

        if (preview.height < 60.toPx(preview.context)) {
            // When the preview is too short for the dim, the listener unregisters without changing
            // the dim's visibility.
            preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
            return
        }

        if (canUse && preview.playerView.isPlaying()) {
            preview.backgroundTopDim.visibility = View.VISIBLE
        } else {
            preview.backgroundTopDim.visibility = View.GONE
        }
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
