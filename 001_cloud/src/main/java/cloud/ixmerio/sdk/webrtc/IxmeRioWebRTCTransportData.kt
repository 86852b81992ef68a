/*
 * Holds transport statistics for WebRTC that Gson reads from JSON, with the key dtlsState mapped
 * to state. Every field is nullable and defaults to null, so missing keys stay null.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioWebRTCTransportData(@SerializedName("dtlsState") val state: String? = null,
                                       val bytesSent: Long? = null,
                                       val packetsSent: Long? = null,
                                       val bytesReceived: Long? = null,
                                       val packetsReceived: Long? = null,
                                       val packetsLost: Long? = null)
