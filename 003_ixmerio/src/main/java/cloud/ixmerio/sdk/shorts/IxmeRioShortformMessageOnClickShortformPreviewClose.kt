/*
 * Message that wraps one nullable IxmeRioShortformData; equality and hashing come from that
 * single field.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMessageOnClickShortformPreviewClose(val shorts: IxmeRioShortformData?) :
    IxmeRioShortformBaseMessage()
