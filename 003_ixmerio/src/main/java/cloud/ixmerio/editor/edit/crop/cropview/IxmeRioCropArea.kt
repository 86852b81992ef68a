/*
 * Holds a rectangular crop region as integer position and size.
 */
package cloud.ixmerio.editor.edit.crop.cropview

import androidx.annotation.Keep

@Keep
data class IxmeRioCropArea(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
