/*
 * Pairs a possibly null video URL with a Double seek time.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformReceiveSetVideoSeekTime(
    val videoUrl: String?,
    val seekTime: Double,
)
