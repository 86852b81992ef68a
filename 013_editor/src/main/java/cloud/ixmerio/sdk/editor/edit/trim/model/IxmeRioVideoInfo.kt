/*
 * Holds a video's width and height together with its rotation in degrees.
 */
package cloud.ixmerio.sdk.editor.edit.trim.model

import androidx.annotation.Keep

@Keep
data class IxmeRioVideoInfo(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
)
