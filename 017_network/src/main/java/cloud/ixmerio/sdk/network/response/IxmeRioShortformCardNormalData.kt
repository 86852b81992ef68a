/*
 * Normal-player card fields built by IxmeRioShortformCardData.toNormal, with both screenshot URLs
 * kept private behind one poster value.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardNormalData(
    val clips: List<IxmeRioShortformClip>?,
    val duration: Long,
    val previewVideoUrl: String?,
    private val screenshotUrl: String?,
    private val specifiedScreenshotUrl: String?,
    val source: String?,
    val videoId: String?,
    val videoUrl: String?,
    val width: Int,
    val height: Int,
) {

    /**
     * screenshotUrl wins when non-null, specifiedScreenshotUrl is used otherwise, and both null
     * gives null.
     */
    val poster: String?
        get() = screenshotUrl ?: specifiedScreenshotUrl
}
