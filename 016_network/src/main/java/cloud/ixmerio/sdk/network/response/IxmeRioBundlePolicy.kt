package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Bundle policy the live API asks the WebRTC player to use. Absent (null) means balanced.
 */
@Keep
enum class IxmeRioBundlePolicy {
    MAXBUNDLE,
    MAXCOMPAT
}
