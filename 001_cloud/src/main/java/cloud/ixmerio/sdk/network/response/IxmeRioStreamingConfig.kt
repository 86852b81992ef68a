package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Streaming settings of a campaign (streamer API `streamingConfig`). Each field may be absent;
 * callers fall back to their own defaults.
 */
@Keep
data class IxmeRioStreamingConfig(
    val studioV2LandingUrl: String?,
    val videoStartBitrate: Int?,
    val portraitCanvasWidth: Int?,
    val portraitCanvasHeight: Int?,
    val androidCaptureFps: Int?,
    val androidOutputFps: Int?,
    val androidStudioStatusApiCallEnabled: Boolean?,
    val androidStudioStatusApiCallInterval: Long?,
)
