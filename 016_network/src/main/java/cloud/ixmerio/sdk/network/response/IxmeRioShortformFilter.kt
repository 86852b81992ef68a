/*
 * Describes one filter from a response; all three fields may be null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformFilter(
    val type : IxmeRioShortformFilterType?,
    val title: String?,
    val content: String?
)
