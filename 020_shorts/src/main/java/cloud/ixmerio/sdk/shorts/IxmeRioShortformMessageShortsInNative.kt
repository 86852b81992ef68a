/*
 * Wraps nullable shortform data plus a position that defaults to null when omitted.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
internal data class IxmeRioShortformMessageShortsInNative(
    val shorts: IxmeRioShortformData?,
    val position: Int? = null
) : IxmeRioShortformBaseMessage()
