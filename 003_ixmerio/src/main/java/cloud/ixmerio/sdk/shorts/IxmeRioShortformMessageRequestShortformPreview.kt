/*
 * Message holding a single nullable url, with its names preserved through shrinking by @Keep.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageRequestShortformPreview(
    val url: String?
) : IxmeRioShortformBaseMessage()
