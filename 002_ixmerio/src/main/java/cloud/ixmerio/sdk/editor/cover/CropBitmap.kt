package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap

// Maps the crop rectangle from view coordinates to bitmap pixels, clamped to the bitmap's bounds.
private suspend fun IxmeRioCoverPickerActivity.cropBitmap(bitmap: Bitmap, cropLeft: Float, cropTop: Float, cropRight: Float, cropBottom: Float): Bitmap {
    val x = (cropLeft / scaleFactor).toInt()
    val y = (cropTop / scaleFactor).toInt()
    // With scaleFactor 2, a crop from 100 to 300 gives x 50 and width 100, and a 120-pixel-wide
    // bitmap clamps the width to 70.
    val width = ((cropRight - cropLeft) / scaleFactor).toInt()
    val height = ((cropBottom - cropTop) / scaleFactor).toInt()
    return Bitmap.createBitmap(
        bitmap,
        x,
        y,
        width.coerceAtMost((bitmap.width - cropLeft / scaleFactor).toInt()),
        height.coerceAtMost((bitmap.height - cropTop / scaleFactor).toInt())
    )
}
