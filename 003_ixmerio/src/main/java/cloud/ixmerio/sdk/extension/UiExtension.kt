/*
 * Draws a view into a new ARGB_8888 bitmap of its measured size. Returns null while either
 * measured dimension is zero.
 */
package cloud.ixmerio.sdk.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

internal fun View.getBitmapFromView(): Bitmap? {
    return if (measuredWidth > 0 && measuredHeight > 0) {
        Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888).also {
            val c = Canvas(it)
            draw(c)
        }
    } else {
        null
    }
}
