package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of the streamer `drop` call: the device whose stream the server drops.
 */
@Keep
data class IxmeRioStreamerDropRequest(
    val deviceId: String,
)
