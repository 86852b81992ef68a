package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * This class use for handle shorts video mute event on shorts list.
 *
 * @property videoUrl The url of your video file.
 * @property mute Value of muted state.
 * */
@Keep
data class IxmeRioShortformReceiveSetVideoMute(
    val videoUrl: String?,
    val mute: Boolean,
)
