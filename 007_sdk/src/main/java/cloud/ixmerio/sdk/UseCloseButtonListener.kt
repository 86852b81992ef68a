/*
 * Decides the preview's top dim on a layout pass with enough height, then unregisters itself.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.view.ViewTreeObserver

import cloud.ixmerio.sdk.common.extension.toDp

internal class UseCloseButtonListener(
    private val preview: IxmeRioPlayerPreview,
    private val canUse: Boolean,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Below 10 px nothing happens and the listener stays registered for a later pass.
        if (preview.height < 10) return
        // Under 60 dp the dim is left untouched and the listener removed.
        if (preview.height < 60.toDp(preview.context)) {
            preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
            return
        }

        // Show the dim only if the close button is usable and the video is playing.
        if (canUse && preview.playerView.isPlaying()) {
            preview.backgroundTopDim.visibility = View.VISIBLE
        } else {
            preview.backgroundTopDim.visibility = View.GONE
        }

        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
