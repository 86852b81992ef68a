/*
 * Carries one Int height, with no range check, as a base-message subtype.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageSetChatListMarginBottom(
    val height: Int
) : IxmeRioShortformBaseMessage()
