/*
 * Message that wraps one nullable IxmeRioShortformData; a null value is stored unchanged.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMessageOnShortformPreviewHidden(val shorts: IxmeRioShortformData?) :
    IxmeRioShortformBaseMessage()
