/*
 * Holds a campaign's stream settings as Gson maps them from JSON, and decides whether main
 * playback and preview should use WebRTC. The two checks read different protocol lists but share
 * the isOnlyHlsMode override.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioPlayerCampaignConfig(
    var campaignId : Int? = null,
    @SerializedName("streamEdgeType")
    val liveStreamEdgeType: String? = null,
    val egressProtocols: List<String>? = null,
    val previewEgressProtocols: List<String>? = null
) {
    /**
     * Declared in the body, so it is not a constructor parameter and is left out of equals,
     * hashCode and copy. Setting it to true makes both checks return false.
     */
    var isOnlyHlsMode: Boolean = false

    fun isWebRTC(): Boolean{
        // A null list gives false. For example, ["HLS","RTC"] with isOnlyHlsMode false gives true.
        return egressProtocols?.contains("RTC") == true && !isOnlyHlsMode
    }

    fun isWebRTCPreview(): Boolean {
        return previewEgressProtocols?.contains("RTC") == true && !isOnlyHlsMode
    }
}
