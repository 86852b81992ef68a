package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * previewDisplays defaults to an empty config rather than null, though null is still allowed.
 */
@Keep
internal data class IxmeRioPlayerLiveResponse(
    val campaignId: Int?,
    val campaignStatus: IxmeRioPlayerCampaignStatus?,
    val activityType: String?,
    val liveUrl: String?,
    val previewLiveUrl: String?,
    val videoAspectRatio: String?,
    val startHorizontalViewOnLandscapeVideo: Boolean?,
    val previewDisplays: IxmeRioInAppPipCustomConfig? = IxmeRioInAppPipCustomConfig(),
    // WebRTC (second-generation player): the egress protocols of the stream ("RTC", "HLS"), its
    // signalling / discovery URLs and the playing settings
    val egressProtocols: List<String>? = null,
    val rtcSignalingUrl: String? = null,
    val rtcDiscoveryUrl: String? = null,
    val sdkPlayingSettings: IxmeRioPlayingConfig? = null,
) {
    // The stream is played over WebRTC when it is sent out over RTC
    val isWebRTC get() = egressProtocols?.contains("RTC") == true

    // "width:height" ratio; portrait when width <= height, null if the ratio can't be parsed
    val orientation get() = videoAspectRatio?.split(":")?.mapNotNull { it.toIntOrNull() }?.let {
        // Non-integer parts are dropped before counting: "9:16" and "1:1" give PORTRAIT, "16.5:9"
        // gives null.
        if (it.count() != 2) null
        else if (it[0] <= it[1]) IxmeRioPlayerLiveOrientation.PORTRAIT
        else IxmeRioPlayerLiveOrientation.LANDSCAPE
    }
}
