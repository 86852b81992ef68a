/*
 * Holds a live player response and derives the video's orientation from its width:height aspect
 * ratio string.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerLiveResponse(
    val campaignId: String?,
    val liveUrl: String?,
    val previewLiveUrl: String?,
    val videoAspectRatio: String?,
    val startHorizontalViewOnLandscapeVideo: Boolean?
){
    val orientation:IxmeRioPlayerLiveOrientation? get() {
        // Non-numeric parts are dropped before the size check, so "9:16" or "1:1" gives PORTRAIT,
        // "16:9" gives LANDSCAPE, and "16" gives null.
        val ratios = videoAspectRatio?.split(":")?.mapNotNull { it.toIntOrNull() } ?: return null
        if(ratios.size != 2) return null
        return if(ratios[0] <= ratios[1] ) return IxmeRioPlayerLiveOrientation.PORTRAIT else IxmeRioPlayerLiveOrientation.LANDSCAPE
    }
}
