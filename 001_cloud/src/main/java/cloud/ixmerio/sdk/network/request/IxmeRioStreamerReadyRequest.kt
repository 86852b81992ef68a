package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of the streamer `ready` call; isReconnect is true on a retried attempt.
 */
@Keep
data class IxmeRioStreamerReadyRequest(
    val deviceId: String,
    val isReconnect: Boolean,
    val videoResolution: String,
    val videoBitrate: String,
)
