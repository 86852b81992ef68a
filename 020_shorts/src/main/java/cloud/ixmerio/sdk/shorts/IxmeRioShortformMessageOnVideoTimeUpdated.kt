/*
 * Holds srn, a video URL and a Double playback time as a message.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageOnVideoTimeUpdated(
    val srn: String?,
    val videoUrl: String?,
    val currentTime: Double,
) : IxmeRioShortformBaseMessage()
