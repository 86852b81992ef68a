/*
 * Holds one remote candidate's fields. Every field is nullable and defaults to null, so an
 * instance can be built from partial data. @Keep stops it from being shrunk or renamed.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

@Keep
data class IxmeRioWebRTCRemoteCandidate(
    val address: String? = null,
    val candidateType: String? = null,
    val foundation: Long? = null,
    val ip: String? = null,
    val isRemote: Boolean? = null,
    val port: Int? = null,
    val priority: Int? = null,
    val protocol: String? = null,
    val transportId: String? = null,
    val usernameFragment: String? = null
)
