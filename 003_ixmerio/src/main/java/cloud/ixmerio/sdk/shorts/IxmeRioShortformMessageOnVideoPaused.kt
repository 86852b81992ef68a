/*
 * Immutable shortform message carrying a nullable srn, a nullable video URL and a paused flag.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoPaused(
    val srn: String?,
    val videoUrl: String?,
    val paused: Boolean
) : IxmeRioShortformBaseMessage()
