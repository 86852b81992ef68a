/*
 * Immutable holder for a remote ICE candidate's address, port and protocol, with all fields
 * nullable and serialised to a JSON string by Gson.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

import com.google.gson.Gson

@Keep
data class IxmeRioWebRTCRemoteCandidateForVerbose(
    val address: String? = null,
    val port: Int? = null,
    val protocol: String? = null,
) {
    fun toJson(): String = Gson().toJson(this)
}
