/*
 * Holds the network type of a local candidate, which may be absent.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

@Keep
data class IxmeRioWebRTCLocalCandidate(val networkType: String? = null)
