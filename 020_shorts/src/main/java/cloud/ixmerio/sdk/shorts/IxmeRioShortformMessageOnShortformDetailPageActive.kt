/*
 * Message holding a nullable shortform list, nullable srn and previousSrn strings, and a non-null
 * Int index that is set even when the list is null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMessageOnShortformDetailPageActive(
    val shortsList: List<IxmeRioShortformData>?,
    val previousSrn: String?,
    val srn: String?,
    val index: Int,
) : IxmeRioShortformBaseMessage()
