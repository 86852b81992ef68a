/*
 * Typed view of a normal-player card, built by IxmeRioShortformCardData.toNormal. It exposes a
 * single poster image and reports whether conversion has finished.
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
    val originVideoUrl: String?,
    val width: Int,
    val height: Int,
    val convertStatus: IxmeRioShortformConvertStatus?,
){
    // Falls back to the specified screenshot when no screenshot is set
    val poster: String?
        get() = screenshotUrl ?: specifiedScreenshotUrl
    /**
     * True only for COMPLETE; a null or any other convertStatus counts as not finished.
     */
    fun isComplete(): Boolean{
        return convertStatus == IxmeRioShortformConvertStatus.COMPLETE
    }
}
