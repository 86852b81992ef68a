/*
 * Sets the close button's margins once, on the first layout pass in which the preview has a usable
 * height. Previews shorter than 200.toDp get 6.toDp on every side, and taller ones get 8.toDp. The
 * listener then unregisters itself from the preview's view tree observer.
 */
package cloud.ixmerio.sdk

import android.view.ViewGroup
import android.view.ViewTreeObserver

import cloud.ixmerio.sdk.common.extension.toDp

private class IxmeRioPreviewCloseButtonMarginListener(
    private val preview: IxmeRioPreview
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A height under 10 means layout has not yet produced a usable size. Returning here skips
        // the removal at the end, so the listener stays registered and a later pass tries again.
        if (preview.height < 10) return
        if (preview.height < 200.toDp(preview.context)) {
            val layoutParams =
                preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams
            // The safe cast leaves the margins unchanged when the parent's params carry no
            // margins, but the listener is still removed below.
            layoutParams?.setMargins(
                6.toDp(
                    preview.context
                ).toInt(),
                6.toDp(
                    preview.context
                ).toInt(),
                6.toDp(
                    preview.context
                ).toInt(),
                6.toDp(
                    preview.context
                ).toInt()
            )
        } else {
            val layoutParams =
                preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.setMargins(
                8.toDp(
                    preview.context
                ).toInt(),
                8.toDp(
                    preview.context
                ).toInt(),
                8.toDp(
                    preview.context
                ).toInt(),
                8.toDp(
                    preview.context
                ).toInt()
            )
        }
        // Removal makes the choice one-shot, so later height changes never switch between the 6
        // and 8 margins.
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
