/*
 * Sizes and captures preview content. It renders a measured view into a bitmap, and parses a "w:h"
 * ratio string into new width and height values written back to the shared IxmeRio.previewOptions.
 * It also derives a video height from a view width and finds the crop offset that skips the status
 * bar. updatePreviewDimensionsFromRatio does nothing unless both previewOptions and
 * IxmeRioCommon.atomicContext are set.
 */
package cloud.ixmerio.sdk.extension

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.isStatusBarTransparentOrTranslucent
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.toPx
import kotlin.math.roundToInt

internal fun View.getBitmapFromView(): Bitmap? {
    // An unmeasured view gives null instead of a zero-sized Bitmap.createBitmap call, which would
    // throw.
    return if (measuredWidth > 0 && measuredHeight > 0) {
        Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888).apply {
            draw(Canvas(this))
        }
    } else null
}

@Suppress("DEPRECATION")
private const val PREVIEW_BASE_SIZE_DP = 180

// Fits the ratio inside a square of the current preview's longer side: landscape takes it as the width, portrait as the height.
@Suppress("DEPRECATION")
internal fun calculatePreviewDimensions(numerator: Int, denominator: Int, context: Context): Pair<Int, Int> {
    val baseSize = PREVIEW_BASE_SIZE_DP.toPx(context).toInt()

    if (numerator <= 0 || denominator <= 0) {
        return baseSize to baseSize
    }

    // For example, options of 300x200 give a side of 300, and ratio 16:9 then yields 300x169
    // (168.75 rounded).
    val currentWidth = maxOf(IxmeRio.previewOptions?.width ?: baseSize, IxmeRio.previewOptions?.height ?: baseSize)
    val currentHeight = currentWidth

    // Equal terms take the else branch, giving a square.
    return if (numerator > denominator) {
        val newHeight = (currentWidth.toFloat() * denominator / numerator).roundToInt()
        currentWidth to newHeight
    } else {
        val newWidth = (currentHeight.toFloat() * numerator / denominator).roundToInt()
        newWidth to currentHeight
    }
}

@Suppress("DEPRECATION")
internal fun updatePreviewDimensionsFromRatio(ratio: String) {
    // Input such as "16:9:1", "a:9" or "0:9" returns early and leaves the options untouched.
    val parts = ratio.split(":").takeIf { it.size == 2 } ?: return
    val w = parts[0].toIntOrNull() ?: return
    val h = parts[1].toIntOrNull() ?: return
    if (w <= 0 || h <= 0) return

    val options = IxmeRio.previewOptions ?: return
    val context = IxmeRioCommon.atomicContext.get() ?: return

    val (newWidth, newHeight) = calculatePreviewDimensions(w, h, context)
    options.width = newWidth
    options.height = newHeight
    IxmeRio.previewOptions = options
}

internal fun calculateVideoHeight(numerator: Int?, denominator: Int?, viewWidth: Int, maxHeight: Int): Int {
    return if (numerator != null && denominator != null && numerator > 0 && denominator > 0) {
        (viewWidth * denominator / numerator).coerceAtMost(maxHeight)
    } else {
        maxHeight
    }
}

// Scales the status bar height to bitmap coordinates to skip it when cropping.
internal fun Activity.calculateCropStartY(bitmapHeight: Int, targetHeight: Int): Int {
    if (isStatusBarTransparentOrTranslucent()) return 0

    val statusBarHeight = getStatusBarHeight()
    val screenHeight = window?.decorView?.height ?: 0

    return if (screenHeight > 0) {
        // For example, a 100 px bar with a 1000 px bitmap and a 2000 px decor view gives 50.
        val scaledTopCrop = statusBarHeight * bitmapHeight / screenHeight
        scaledTopCrop.coerceAtMost(bitmapHeight - targetHeight)
    } else {
        0
    }
}
