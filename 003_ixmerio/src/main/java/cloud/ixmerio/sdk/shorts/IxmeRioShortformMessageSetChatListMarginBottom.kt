/*
 * Message carrying one non-null Int height, kept through code shrinking by @Keep.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageSetChatListMarginBottom(
    val height: Int
) : IxmeRioShortformBaseMessage()
