/*
 * Internal campaign event carrying an id, a PiP overlay config that defaults to a fresh instance,
 * an edge type and an activity type.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioInAppPipCustomConfig

@Keep
internal data class IxmeRioPlayerCampaignEvent(
    var campaignId : Int? = null,
    var inAppPipOverlayConfig : IxmeRioInAppPipCustomConfig? = IxmeRioInAppPipCustomConfig()
) {
    /**
     * Body properties like this are left out of equals, hashCode, copy and toString.
     */
    var liveStreamEdgeType: String? = null
    var activityType: String? = null
}
