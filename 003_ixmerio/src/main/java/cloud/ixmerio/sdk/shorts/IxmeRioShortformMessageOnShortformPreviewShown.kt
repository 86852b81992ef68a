/*
 * Message that wraps one nullable IxmeRioShortformData; @Keep keeps the class intact under code
 * shrinking.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMessageOnShortformPreviewShown(val shorts: IxmeRioShortformData?) :
    IxmeRioShortformBaseMessage()
