package cloud.ixmerio.sdk.common.utils

import androidx.annotation.Keep

/**
 * The transport of the active network, as [IxmeRioNetworkChecker] reports it.
 */
@Keep
enum class IxmeRioNetworkType {
    WIFI, CELLULAR, ETHERNET, NONE
}
