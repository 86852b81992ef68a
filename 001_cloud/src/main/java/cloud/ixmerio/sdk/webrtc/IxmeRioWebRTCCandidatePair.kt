/*
 * Holds one WebRTC candidate pair's connection statistics as an immutable value whose counters,
 * timings, ids and flags are all optional.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

/**
 * Code shrinking keeps this class in place. Every property defaults to null, so callers can set
 * any subset by name and a missing value stays null instead of becoming zero.
 */
@Keep
data class IxmeRioWebRTCCandidatePair(
    val availableOutgoingBitrate: Double? = null,
    val availableIncomingBitrate: Long?=null,
    val bytesDiscardedOnSend: Int?=null ,
    val bytesReceived: Int?=null,
    val bytesSent: Int?=null,
    val consentRequestsSent: Int?=null,
    val currentRoundTripTime: Double?=null,
    val lastPacketReceivedTimestamp: Double?=null,
    val lastPacketSentTimestamp: Double?=null,
    val localCandidateId: String?=null,
    val nominated: Boolean?=null,
    val packetsDiscardedOnSend: Int?=null,
    val packetsReceived: Int?=null ,
    val packetsSent: Int?=null ,
    val priority: Long?=null,
    val remoteCandidateId: String?=null,
    val requestsReceived: Int?=null,
    val requestsSent: Int?=null,
    val responsesReceived: Int?=null,
    val responsesSent: Int?=null,
    val state: String?=null,
    val totalRoundTripTime: Double?=null,
    val transportId: String?=null,
    val writable: Boolean?=null,
)
