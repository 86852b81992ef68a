/*
 * Message pairing a nullable srn with a non-null Int index; it carries no shortform list.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnShortformDetailPageInactive(
    val srn: String?,
    val index: Int,
) : IxmeRioShortformBaseMessage()
