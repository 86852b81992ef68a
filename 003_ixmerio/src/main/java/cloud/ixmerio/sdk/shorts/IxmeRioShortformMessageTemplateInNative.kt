/*
 * Message holding a single nullable template string, kept through code shrinking by @Keep.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageTemplateInNative(
    val template: String?
) : IxmeRioShortformBaseMessage()
