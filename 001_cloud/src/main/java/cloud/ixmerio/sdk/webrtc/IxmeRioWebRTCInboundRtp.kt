/*
 * Holds one inbound RTP statistics record as an immutable value; every field is optional and
 * defaults to null, so any subset of metrics can be supplied.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

@Keep
data class IxmeRioWebRTCInboundRtp(
    val codecId: String? = null,
    val fractionLost: Double? = null,
    val id: String? = null,
    val jitter: Double? = null,
    val jitterBufferDelay: Double? = null,
    val kind: String? = null,
    val localId: String? = null,
    val lastPacketReceivedTimestamp: Double? = null,
    val packetsLost: Long? = null,
    val packetsReceived: Long? = null,
    val bytesReceived: Long? = null,
    val framesDecoded: Long? = null,
    val framesDropped: Long? = null,
    val framesPerSecond: Double? = null,
    val framesEncoded: Long? = null,
    val roundTripTime: Double? = null,
    val roundTripTimeMeasurements: Long? = null,
    val ssrc: Long? = null,
    val timestampUs: Long? = null,
    val totalRoundTripTime: Double? = null,
    val totalInterFrameDelay: Double? = null,
    val totalPausesDuration: Double? = null,
    val totalFreezesDuration: Double? = null,
    val freezeCount: Long? = null,
    val transportId: String? = null,
    val type: String? = null
)
