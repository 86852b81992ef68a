package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Answer of a campaign's RTC discovery URL: the signalling URL of the closet (media server) the
 * WebRTC player is to connect to.
 */
@Keep
internal data class IxmeRioPlayerWebRTCClosetResponse(
    val masterLiveUrl: String?
)
