package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * This class use for handle shorts video pause event on shorts list.
 *
 * @property videoUrl The url of your video file.
 * @property pause Value of paused state.
 * */
@Keep
data class IxmeRioShortformReceiveSetVideoPause(
    val videoUrl: String?,
    val pause: Boolean,
)
