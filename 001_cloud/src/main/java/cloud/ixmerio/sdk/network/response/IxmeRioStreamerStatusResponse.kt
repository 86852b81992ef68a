package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Answer to `status`: the campaign's stream state as the server sees it.
 */
@Keep
data class IxmeRioStreamerStatusResponse(
    val status: String?,
)
