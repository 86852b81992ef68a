/*
 * Message that carries a single isShown flag; two instances are equal when their flags match.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnCommentNativeInputShown(val isShown: Boolean):
    IxmeRioShortformBaseMessage()
