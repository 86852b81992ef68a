package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Answer to `createCampaign`: the key of the new campaign.
 */
@Keep
data class IxmeRioStreamerCampaignResponse(
    val campaignKey: String?,
)
