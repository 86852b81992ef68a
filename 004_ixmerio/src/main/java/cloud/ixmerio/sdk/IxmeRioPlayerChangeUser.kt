/*
 * Internal wrapper around a single nullable URL string.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
internal data class IxmeRioPlayerChangeUser(
    val url: String?,
)
