/*
 * Pairs one resolution with its egress protocols, live stream URL and RTC discovery URL.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerEgressProtocolsUrl(
    val egressProtocols: List<String>?,
    val liveStreamUrl: String?,
    val resolution: String,
    val rtcDiscoveryUrl: String?
)
