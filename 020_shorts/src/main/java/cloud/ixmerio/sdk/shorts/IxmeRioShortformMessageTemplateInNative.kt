/*
 * Carries one nullable template string as a base-message subtype.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageTemplateInNative(
    val template: String?
) : IxmeRioShortformBaseMessage()
