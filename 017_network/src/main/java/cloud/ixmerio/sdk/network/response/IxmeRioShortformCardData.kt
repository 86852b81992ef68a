/*
 * Holds one short-form card from a response and splits it by player type into a normal-player view
 * or an external-video view. The playerType field picks the branch: toNormal copies the clip,
 * duration, preview, screenshot, source, id, URL and size fields, while toYoutube copies only the
 * three external video fields. Most fields are private, so callers reach them through these
 * conversions.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardData(
    val playerType: IxmeRioShortformCardType?,
    private val cardType: String?,
    private val clips: List<IxmeRioShortformClip>?,
    private val duration: Long,
    private val previewVideoUrl: String?,
    private val screenshotUrl: String?,
    private val specifiedScreenshotUrl: String?,
    private val source: String?,
    private val videoId: String?,
    private val videoUrl: String?,
    private val width: Int,
    private val height: Int,
    private val externalVideoUrl: String?,
    private val externalVideoId: String?,
    private val externalVideoThumbnail: String?,
) {
    fun isNormal(): Boolean = playerType == IxmeRioShortformCardType.NORMAL

    /**
     * Returns null when playerType is YOUTUBE, any other type, or null, which is the same test
     * isNormal makes.
     */
    fun toNormal(): IxmeRioShortformCardNormalData? {
        return when (playerType) {
            IxmeRioShortformCardType.NORMAL -> IxmeRioShortformCardNormalData(
                clips = clips,
                duration = duration,
                previewVideoUrl = previewVideoUrl,
                screenshotUrl = screenshotUrl,
                specifiedScreenshotUrl = specifiedScreenshotUrl,
                source = source,
                videoId = videoId,
                videoUrl = videoUrl,
                width = width,
                height = height
            )
            else -> null
        }
    }

    fun isYoutube(): Boolean = playerType == IxmeRioShortformCardType.YOUTUBE

    /**
     * Null unless playerType is YOUTUBE, so a null result means the card is not for this player.
     */
    fun toYoutube(): IxmeRioShortformCardYoutubeData? {
        return when (playerType) {
            IxmeRioShortformCardType.YOUTUBE -> IxmeRioShortformCardYoutubeData(
                externalVideoUrl = externalVideoUrl,
                externalVideoId = externalVideoId,
                externalVideoThumbnail = externalVideoThumbnail
            )
            else -> null
        }
    }
}
