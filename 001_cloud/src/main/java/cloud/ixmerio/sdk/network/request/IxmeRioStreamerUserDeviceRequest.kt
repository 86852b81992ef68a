package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of the streamer `userDevice` call: the broadcasting device, its app and network.
 */
@Keep
data class IxmeRioStreamerUserDeviceRequest(
    val appInfo: String?,
    val countryCode: String?,
    val deviceModel: String?,
    val deviceUid: String,
    val language: String?,
    val networkCarrierCode: String?,
    val networkCarrierName: String?,
    val os: String,
    val osVersion: String?,
    val sdkVersion: String,
    val timezone: String?,
)
