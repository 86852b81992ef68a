/*
 * Message carrying nullable srn and videoUrl strings plus a non-null Double duration.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoDurationChanged(
    val srn: String?,
    val videoUrl: String?,
    val duration: Double,
) : IxmeRioShortformBaseMessage()
