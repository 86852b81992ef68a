/*
 * Describes a brand by a required numeric id; identifier, image URL, name and trace id may be
 * null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformBrand(
    val id: Int,
    val identifier: String?,
    val imageUrl: String?,
    val name: String?,
    val traceId: String?
)
