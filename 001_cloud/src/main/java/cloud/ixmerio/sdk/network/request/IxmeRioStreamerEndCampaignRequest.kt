package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of the streamer `endCampaign` call.
 */
@Keep
data class IxmeRioStreamerEndCampaignRequest(
    val endAfterMillis: Long,
    val allowJoinWhileEnding: Boolean,
    val visibleViewers: Boolean,
)
