/*
 * Message wrapping one nullable shortform item; as a data class, two instances are equal when
 * those items are equal.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMessageOnShortformPreviewShown(
    val shorts: IxmeRioShortformData?
) : IxmeRioShortformBaseMessage()
