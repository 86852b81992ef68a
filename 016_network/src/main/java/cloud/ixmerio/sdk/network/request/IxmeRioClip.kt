/*
 * Holds a pair of Long bounds, from and to, kept intact by @Keep.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioClip(
    val from: Long,
    val to: Long
)
