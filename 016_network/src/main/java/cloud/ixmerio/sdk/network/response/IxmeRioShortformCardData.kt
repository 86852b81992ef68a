/*
 * Holds one shortform card from a response, with the fields for every player type in one flat
 * shape, and splits it by playerType into a typed view. isNormal pairs with toNormal and isYoutube
 * with toYoutube: when a check is true, its converter returns a non-null object. Most fields are
 * private, so callers read them through the converted objects. When playerType is null or matches
 * neither type, both checks are false and both converters return null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardData (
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
    private val originVideoUrl: String?,
    private val width: Int,
    private val height: Int,
    private val externalVideoUrl: String?,
    private val externalVideoId: String?,
    private val externalVideoThumbnail: String?,
    private val convertStatus: IxmeRioShortformConvertStatus?,
){
    val isNormal: Boolean
        get() {
            return playerType == IxmeRioShortformCardType.NORMAL
        }
    fun toNormal(): IxmeRioShortformCardNormalData? {
        // Any playerType other than NORMAL, including null, gives null. Otherwise the
        // normal-player fields are copied across and the external-video fields are left out.
        return if (playerType != IxmeRioShortformCardType.NORMAL) {
            null
        } else {
            IxmeRioShortformCardNormalData(
                clips = clips,
                duration = duration,
                previewVideoUrl = previewVideoUrl,
                screenshotUrl = screenshotUrl,
                specifiedScreenshotUrl = specifiedScreenshotUrl,
                source = source,
                videoId = videoId,
                videoUrl = videoUrl,
                originVideoUrl = originVideoUrl,
                width = width,
                height = height,
                convertStatus = convertStatus,
            )
        }
    }
    val isYoutube: Boolean
        get() {
            return playerType == IxmeRioShortformCardType.YOUTUBE
        }

    fun toYoutube(): IxmeRioShortformCardYoutubeData? {
        // Same gate for YOUTUBE: only the three external-video fields are carried over, so fields
        // such as videoUrl or clips are dropped for a YouTube card.
        return if (playerType != IxmeRioShortformCardType.YOUTUBE) {
            null
        } else {
            IxmeRioShortformCardYoutubeData(
                externalVideoUrl = externalVideoUrl,
                externalVideoId = externalVideoId,
                externalVideoThumbnail = externalVideoThumbnail,
            )
        }
    }
}
