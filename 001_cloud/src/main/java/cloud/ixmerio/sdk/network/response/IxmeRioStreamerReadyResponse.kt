package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Answer to `ready`: when successful, the WebSocket URL to stream to and the stream's key.
 */
@Keep
data class IxmeRioStreamerReadyResponse(
    val isSuccessful: Boolean,
    val streamUrl: String,
    val streamKey: String?,
)
