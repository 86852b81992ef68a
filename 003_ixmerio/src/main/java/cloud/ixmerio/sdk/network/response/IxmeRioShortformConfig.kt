/*
 * Response model pairing an endpoint string with SDK settings, not Parcelable.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformConfig (
    val apiEndpoint: String?,
    val sdk: IxmeRioShortformSDKConfig?
)
