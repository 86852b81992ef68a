/*
 * Turns a ratio string into a popup size and screen corner. The results are stored in
 * IxmeRioBasePreview's shared fixedWidth, fixedHeight, positionX and positionY fields, then pushed
 * to the popup window. Only one dimension is recomputed from the preview's current size; the other
 * keeps whatever the shared field already held. Positions read the freshly stored size, so sizing
 * must run first.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.widget.PopupWindow

import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview

// Resizes the popup to a "width:height" ratio and moves it to the configured corner.
internal fun applyPopupRatio(ratio: String, preview: IxmeRioPreview, data: IxmeRioPreviewData, view: View, popupWindow: PopupWindow?) {
    try {
        // "16:9" gives [16, 9]. Parts that are not numbers are dropped, so "16:x" or "4:3:2"
        // yields the wrong count and the function returns with nothing changed.
        val ratioSize = ratio.split(":").mapNotNull { it.toIntOrNull() }
        if (ratioSize.size != 2) return

        // For a landscape ratio with width 320 and 16:9, fixedHeight is 320*9/16 = 180, and
        // integer division truncates. Otherwise, including 1:1, width follows height: height 400
        // with 9:16 gives 225. "0:0" divides by zero, and the catch below swallows the error.
        if (ratioSize[0] > ratioSize[1]) {
            IxmeRioBasePreview.fixedHeight = preview.width * ratioSize[1] / ratioSize[0]
        } else {
            IxmeRioBasePreview.fixedWidth = preview.height * ratioSize[0] / ratioSize[1]
        }

        // Right corners subtract the stored width from the display width: a 1080-pixel display,
        // width 320 and marginRight 16 give x = 744.
        when (data.position) {
            IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                IxmeRioBasePreview.positionX = data.marginLeft
                IxmeRioBasePreview.positionY = data.getActivity().getStatusBarHeight() + data.marginTop
            }
            IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                IxmeRioBasePreview.positionX =
                    view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight
                IxmeRioBasePreview.positionY = data.getActivity().getStatusBarHeight() + data.marginTop
            }
            IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                IxmeRioBasePreview.positionX = data.marginLeft
                // Bottom corners subtract the stored height from the display height and add the
                // notch height.
                IxmeRioBasePreview.positionY =
                    view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + data.getActivity().getNotchHeight() - data.marginBottom
            }
            IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                IxmeRioBasePreview.positionX =
                    view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight
                IxmeRioBasePreview.positionY =
                    view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + data.getActivity().getNotchHeight() - data.marginBottom
            }
        }
        // With a null window nothing moves, but the computed values stay stored on
        // IxmeRioBasePreview.
        popupWindow?.update(
            IxmeRioBasePreview.positionX,
            IxmeRioBasePreview.positionY,
            IxmeRioBasePreview.fixedWidth,
            IxmeRioBasePreview.fixedHeight
        )
    } catch (e: Exception) {
    }
}
