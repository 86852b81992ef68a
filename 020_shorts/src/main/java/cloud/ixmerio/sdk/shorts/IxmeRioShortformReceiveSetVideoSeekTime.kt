package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * This class use for handle shorts video seek time event on shorts list.
 *
 * @property videoUrl The url of your video file.
 * @property seekTime Value of seek time.
 * */
@Keep
data class IxmeRioShortformReceiveSetVideoSeekTime(
    val videoUrl: String?,
    val seekTime: Double,
)
