/*
 * Holds a clip's optional title and its integer from and to positions.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformClip(
    val from: Int,
    val title: String?,
    val to: Int
)
