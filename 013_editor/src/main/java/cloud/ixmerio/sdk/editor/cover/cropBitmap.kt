/*
 * Crops a bitmap using view-space coordinates mapped back to bitmap pixels by scaleFactor.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap

internal suspend fun IxmeRioCoverPickerActivity.cropBitmap(bitmap: Bitmap,left: Float, top: Float, right: Float, bottom: Float): Bitmap{
    // The size is clamped to the edge. With width 1000, scaleFactor 0.5, left 400 and right 1000,
    // x is 800 and the width is min(1200, 200) = 200.
    return (Bitmap.createBitmap(
            bitmap,
            (left / scaleFactor).toInt(),
            (top / scaleFactor).toInt(),
            minOf(((right - left) / scaleFactor).toInt(), (bitmap.width - (left / scaleFactor)).toInt()),
            minOf(((bottom - top) / scaleFactor).toInt(), (bitmap.height - (top / scaleFactor)).toInt())
        ))
}
