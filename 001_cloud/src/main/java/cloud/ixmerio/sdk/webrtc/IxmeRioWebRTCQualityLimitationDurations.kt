/*
 * Holds four quality-limitation durations, one each for bandwidth, CPU, none and other.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

@Keep
data class IxmeRioWebRTCQualityLimitationDurations(
    val bandwidth: Double,
    val cpu: Double,
    val none: Double,
    val other: Double
)
