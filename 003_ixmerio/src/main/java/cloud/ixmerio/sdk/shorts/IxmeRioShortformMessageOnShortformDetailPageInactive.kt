/*
 * Immutable shortform message carrying a nullable srn and an index, with value equality from the
 * data class.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnShortformDetailPageInactive(
    val srn: String?,
    val index: Int
) : IxmeRioShortformBaseMessage()
