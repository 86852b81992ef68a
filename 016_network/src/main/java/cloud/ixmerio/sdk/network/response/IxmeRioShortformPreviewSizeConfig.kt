/*
 * Holds optional top, bottom, left and right sizes for the preview.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformPreviewSizeConfig (
    val top: Int?,
    val bottom: Int?,
    val left: Int?,
    val right: Int?
)
