/*
 * Message carrying one non-null content string, kept through code shrinking by @Keep.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageWriteShortformComment(
    val content: String
) : IxmeRioShortformBaseMessage()
