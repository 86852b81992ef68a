package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * WebRTC bundle policy as a server config names it; anything else means BALANCED.
 */
@Keep
enum class IxmeRioBundlePolicy {
    MAXBUNDLE,
    MAXCOMPAT,
}
