/*
 * Holds one snapshot of WebRTC connection statistics, mapped by Gson, where the JSON key
 * "dtlsState" fills state. Every metric is nullable and defaults to null, but verbose must always
 * be supplied. The two methods read only state.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioWebRTCStatusData(
    @SerializedName("dtlsState")
    val state:String? = null,
    val bytesSent:Long? = null,
    val packetsSent:Long? = null,
    val bytesReceived:Long? = null,
    val packetsReceived:Long? = null,
    val packetsLost:Long? = null,
    val timestamp:Long? = null,

    val jitter:Double? = null,
    val jitterBufferDelay:Double? = null,
    val roundTripTime:Double? = null,

    val framesDecoded:Long? = null,
    val framesDropped:Long? = null,
    val framesEncoded:Long? = null,
    val totalInterFrameDelay:Double? = null,
    val totalPausesDuration:Double? = null,
    val freezeCount:Long? = null,
    val totalFreezesDuration:Double? = null,
    val width:Int? = null,
    val height:Int? = null,
    val fps:Double? = null,
    val availableOutgoingBitrate:Long? = null,
    val availableIncomingBitrate:Long? = null,
    val currentRoundTripTime:Double? = null,
    val pliCount:Long? = null,
    val firCount:Long? = null,

    val candidateType:String? = null,
    val networkType:String? = null,
    val protocol:String? = null,
    val videoBps:Long? = null,
    val audioBps:Long? = null,

    val nackCount: Long? = null,

    val verbose: Map<String, Any>
) {
    /**
     * Lowercasing first makes "Connected" and "CONNECTED" both count; a null state yields false.
     */
    fun isConnected(): Boolean {
        return state?.lowercase() == "connected"
    }
    /**
     * Same case-insensitive check against "succeeded"; null gives false.
     */
    fun isSuccessStream(): Boolean {
        return state?.lowercase() == "succeeded"
    }
}
