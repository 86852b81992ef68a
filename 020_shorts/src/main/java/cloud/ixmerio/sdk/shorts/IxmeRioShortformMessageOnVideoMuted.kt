/*
 * Message carrying nullable srn and videoUrl strings and a non-null muted flag.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoMuted(
    val srn: String?,
    val videoUrl: String?,
    val muted: Boolean,
) : IxmeRioShortformBaseMessage()
