/*
 * Carries a player event trace payload of campaign trace entries and campaign id, plus optional
 * session fields; env and osType fall back to fixed defaults when not passed.
 */
package cloud.ixmerio.sdk.network.request

data class IxmeRioPlayerEventTraceRequest(
    val campaignEventTraceInfos: List<IxmeRioPlayerCampaignEventTraceInfo>?,
    val campaignId: Int?,
    val ixmerioSessionId: String? = null,
    val activityType: String? = null,
    val liveStreamEdgeType: String? = null,
    val env: String = "SDK",
    val osType: String = "a"
)
