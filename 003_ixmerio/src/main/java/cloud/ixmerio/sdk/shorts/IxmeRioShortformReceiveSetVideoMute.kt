/*
 * Pairs a possibly null video URL with whether to mute it.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformReceiveSetVideoMute(
    val videoUrl: String?,
    val mute: Boolean,
)
