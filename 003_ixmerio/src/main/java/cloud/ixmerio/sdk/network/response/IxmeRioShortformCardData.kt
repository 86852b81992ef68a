/*
 * Describes one card with its type, video and preview URLs, screenshot, source, video id, duration
 * and nested clips.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * All fields except duration may be null.
 */
@Keep
@Parcelize
data class IxmeRioShortformCardData(
    val cardType: String?,
    val clips: List<IxmeRioShortformClip>?,
    val duration: Int,
    val previewVideoUrl: String?,
    val screenshotUrl: String?,
    val source: String?,
    val videoId: String?,
    val videoUrl: String?,
) : Parcelable
