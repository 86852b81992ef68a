/*
 * Carries comment content as a non-null String in a base-message subtype.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageWriteShortformComment(
    val content:String
) : IxmeRioShortformBaseMessage()
