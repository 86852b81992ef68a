/*
 * Request payload carrying a short-form item's title, description and tag list.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformDetail(
    val title: String,
    val description: String,
    val tags: List<String>
)
