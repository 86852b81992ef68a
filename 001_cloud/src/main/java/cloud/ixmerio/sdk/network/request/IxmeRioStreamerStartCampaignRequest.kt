package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of the streamer `startCampaign` call; startedAt is epoch milliseconds.
 */
@Keep
data class IxmeRioStreamerStartCampaignRequest(
    val deviceId: String,
    val isRehearsal: Boolean,
    val startedAt: Long,
)
