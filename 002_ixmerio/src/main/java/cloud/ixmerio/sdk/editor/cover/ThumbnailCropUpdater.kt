/*
 * Fits a bitmap centered inside the cover view and hands the resulting rectangle to the crop view,
 * or turns cropping off when isUsedCropButton is false.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.graphics.Rect

import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker

import kotlin.math.min

internal class ThumbnailCropUpdater(
    private val activity: IxmeRioCoverPickerActivity,
    private val resource: Bitmap,
) {

    fun update() {
        if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            val thumbnailCoverWidth = activity.cover.width
            val thumbnailCoverHeight = activity.cover.height
            val bitmapWidth = resource.width
            val bitmapHeight = resource.height
            val widthRatio = thumbnailCoverWidth.toFloat() / bitmapWidth.toFloat()
            val heightRatio = thumbnailCoverHeight.toFloat() / bitmapHeight.toFloat()
            // The smaller ratio keeps the whole bitmap inside the cover; e.g. cover 1000x500 and
            // bitmap 2000x2000 give ratios 0.5 and 0.25, so 0.25.
            activity.scaleFactor = min(widthRatio, heightRatio)
            val scaledWidth = bitmapWidth.toFloat() * activity.scaleFactor
            val scaledHeight = bitmapHeight.toFloat() * activity.scaleFactor
            // Bounds of the scaled bitmap centered inside the cover view
            var left = (thumbnailCoverWidth.toFloat() - scaledWidth) / 2f
            var top = (thumbnailCoverHeight.toFloat() - scaledHeight) / 2f
            var right = (thumbnailCoverWidth.toFloat() + scaledWidth) / 2f
            var bottom = (thumbnailCoverHeight.toFloat() + scaledHeight) / 2f
            // Continuing the example, the scaled size 500x500 gives left 250, top 0, right 750,
            // bottom 500; toInt truncates any fractions.
            activity.resultRect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

            activity.cropView.bitmapRect = activity.resultRect
            activity.cropView.invalidate()
            activity.cropView.enabledCrop = true
        } else {
            // Disabling here leaves scaleFactor and resultRect as previously set.
            activity.cropView.enabledCrop = false
        }
    }
}
