/*
 * Base-message subtype carrying a nullable srn and YouTube video id.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformYoutubeBaseMessage(
    val srn: String?,
    val youtubeId: String?
) : IxmeRioShortformBaseMessage()
