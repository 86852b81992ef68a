package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * ICE transports type as a server config names it; anything else means ALL.
 */
@Keep
enum class IxmeRioIceTransportsType {
    RELAY,
    NOHOST,
    NONE,
}
