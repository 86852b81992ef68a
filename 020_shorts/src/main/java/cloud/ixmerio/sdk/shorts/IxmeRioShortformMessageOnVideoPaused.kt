/*
 * Holds srn, a video URL and a paused flag as a base-message subtype.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageOnVideoPaused(
    val srn: String?,
    val videoUrl: String?,
    val paused: Boolean,
) : IxmeRioShortformBaseMessage()
