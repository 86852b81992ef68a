/*
 * Holds a video's pixel dimensions and its rotation in degrees.
 */
package cloud.ixmerio.editor.edit.trim.model

import androidx.annotation.Keep

@Keep
data class IxmeRioVideoInfo(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
)
