/*
 * Holds a campaign's title and status, either of which may be null.
 */
package cloud.ixmerio.sdk

@androidx.annotation.Keep
data class IxmeRioPlayerCampaign(val title: String?, val campaignStatus: cloud.ixmerio.sdk.network.response.IxmeRioCampaignStatus?) { }
