package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of the streamer `startStream`, `stopStream` and `status` calls: the stream the `ready` call
 * handed out and the sender's current WebRTC stats (as text), with the verbose log map.
 */
@Keep
data class IxmeRioStreamerStatusRequest(
    val streamURL: String?,
    val streamKey: String?,
    val videoResolution: String,
    val videoBitrate: String,
    val deviceID: String,
    val fps: String,
    val videoBps: String,
    val audioBps: String,
    val availableOutgoingBitrate: String,
    val roundTripTime: String,
    val jitter: String,
    val packetsSent: String,
    val packetLost: String,
    val bytesSent: String,
    val framesEncoded: String,
    val nackCount: String,
    val pliCount: String,
    val firCount: String,
    val width: String,
    val height: String,
    val framesPerSecond: String,
    val candidateType: String?,
    val networkType: String?,
    val streamingProtocol: String?,
    val currentRoundTripTime: String,
    val verbose: Map<String, Any>?,
)
