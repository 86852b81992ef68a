package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * ICE candidate types the live API lets the WebRTC player gather. Absent (null) means all.
 */
@Keep
enum class IxmeRioIceTransportsType {
    RELAY,
    NOHOST,
    NONE
}
