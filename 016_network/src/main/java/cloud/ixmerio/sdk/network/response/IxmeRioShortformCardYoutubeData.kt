/*
 * Holds a card's external video URL, id and thumbnail, each possibly null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardYoutubeData(
    val externalVideoUrl: String?,
    val externalVideoId: String?,
    val externalVideoThumbnail: String?
)
