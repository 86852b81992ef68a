/*
 * Message carrying srn, videoUrl and currentTime; @Keep stops code shrinking from renaming or
 * removing it.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageOnVideoTimeUpdated(
    val srn: String?,
    val videoUrl: String?,
    val currentTime: Double,
) : IxmeRioShortformBaseMessage()
