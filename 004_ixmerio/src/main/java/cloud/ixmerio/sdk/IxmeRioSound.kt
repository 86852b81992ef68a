/*
 * Immutable pair of a sound alias and URL, kept from code shrinking.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioSound(
    val alias: String,
    val url: String
)
