/*
 * Once the preview has a usable height, sets whether its close button shows, then removes itself
 * from the view tree observer and clears the preview's reference to it.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.view.ViewTreeObserver
import cloud.ixmerio.sdk.common.extension.toPx

class CloseButtonLayoutListener(
    private val ixmeRioPreview: IxmeRioPreview,
    private val canUse: Boolean,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Under 10 px the method returns while still registered, so a later layout pass checks
        // again.
        if (ixmeRioPreview.height < 10) {
            return
        }

        // A preview shorter than 60.toPx unregisters and leaves the close button's visibility
        // unchanged.
        if (ixmeRioPreview.height < 60.toPx(ixmeRioPreview.context)) {
            ixmeRioPreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
            ixmeRioPreview.closeButtonLayoutListener = null
            return
        }

        ixmeRioPreview.closeButton.visibility = if (canUse) View.VISIBLE else View.GONE

        ixmeRioPreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
        ixmeRioPreview.closeButtonLayoutListener = null
    }
}
