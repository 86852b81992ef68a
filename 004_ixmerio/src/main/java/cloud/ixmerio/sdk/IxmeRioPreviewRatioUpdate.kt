/*
 * Resizes and repositions the preview popup from a ratio string such as "16:9". One side is
 * derived from the preview's current size, and a corner position is computed from the layout data.
 * Both are written to shared fields on IxmeRioBasePreview before the popup window, if present, is
 * updated with them.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight

internal class IxmeRioPreviewRatioUpdate(
    private val ratio: String,
    private val preview: IxmeRioPreview,
    private val data: IxmeRioPreviewData,
    private val activity: Activity,
    private val view: View,
    private val popupWindow: PopupWindow?
) {
    fun update() {
        try {
            // Non-numeric parts are dropped, so "16:9:1" (three numbers) or "a:9" (one number)
            // fails the size check and returns without changes.
            val nums = ratio.split(":").mapNotNull { it.toIntOrNull() }

            if (nums.size != 2) return@update

            // Wider ratios fix the height from the width, and all others fix the width from the
            // height, using integer division. For example, "16:9" at width 320 gives height 180,
            // and "9:16" at height 320 gives width 180. Only one of the two shared fields changes.
            if (nums[0] > nums[1]) {
                IxmeRioBasePreview.fixedHeight = (preview.width * nums[1]) / nums[0]
            } else {
                IxmeRioBasePreview.fixedWidth = (preview.height * nums[0]) / (nums[1])
            }

            // Right and bottom corners subtract the popup size and margin from the screen size.
            // For example, screen width 1080, width 180 and right margin 20 give x 880. Unmatched
            // positions keep the previous coordinates.
            when (data.position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                    IxmeRioBasePreview.positionX = data.marginLeft
                    IxmeRioBasePreview.positionY =
                        activity.getStatusBarHeight() + data.marginTop
                }
                IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                    IxmeRioBasePreview.positionX =
                        view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight
                    IxmeRioBasePreview.positionY =
                        activity.getStatusBarHeight() + data.marginTop
                }
                IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                    IxmeRioBasePreview.positionX = data.marginLeft
                    IxmeRioBasePreview.positionY =
                        (view.resources.displayMetrics.heightPixels - (IxmeRioBasePreview.fixedHeight)) + (activity.getNotchHeight()) - data.marginBottom
                }
                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                    IxmeRioBasePreview.positionX =
                        view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight
                    IxmeRioBasePreview.positionY =
                        (view.resources.displayMetrics.heightPixels - (IxmeRioBasePreview.fixedHeight)) + activity.getNotchHeight() - data.marginBottom
                }
                else -> {}
            }
            popupWindow?.update(
                IxmeRioBasePreview.positionX,
                IxmeRioBasePreview.positionY,
                IxmeRioBasePreview.fixedWidth,
                IxmeRioBasePreview.fixedHeight
            )
        } catch (e: Exception) {
            // malformed or zero ratio: keep the current popup layout
        }


    }


}
