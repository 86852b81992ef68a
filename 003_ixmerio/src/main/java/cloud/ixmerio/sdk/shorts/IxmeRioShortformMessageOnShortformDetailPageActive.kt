/*
 * Message that pairs a nullable srn with an Int index, which is stored without any range check.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnShortformDetailPageActive(
    val srn: String?,
    val index: Int
) : IxmeRioShortformBaseMessage()
