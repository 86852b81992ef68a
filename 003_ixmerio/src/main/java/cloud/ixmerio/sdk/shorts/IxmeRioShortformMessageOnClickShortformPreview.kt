/*
 * Message that wraps one nullable IxmeRioShortformData; @Keep stops code shrinking from renaming
 * or removing it.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMessageOnClickShortformPreview(
    val shorts: IxmeRioShortformData? = null,
    val index: Int? = null,
    val shortsList: List<IxmeRioShortformData>? = null,
) :
    IxmeRioShortformBaseMessage()
