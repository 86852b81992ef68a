/*
 * Message carrying only nullable srn and videoUrl strings, so either may be absent.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoLooped(
    val srn: String?,
    val videoUrl: String?,
) : IxmeRioShortformBaseMessage()
