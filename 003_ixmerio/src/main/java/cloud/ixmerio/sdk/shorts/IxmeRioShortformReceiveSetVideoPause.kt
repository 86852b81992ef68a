/*
 * Pairs a possibly null video URL with whether to pause it.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformReceiveSetVideoPause(
    val videoUrl: String?,
    val pause: Boolean,
)
