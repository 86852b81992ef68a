/*
 * Carries one nullable URL as a base-message subtype kept from shrinking.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageRequestShortformPreview(
    val url: String?
) : IxmeRioShortformBaseMessage()
