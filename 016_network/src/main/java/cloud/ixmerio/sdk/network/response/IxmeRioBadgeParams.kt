/*
 * Badge display settings with image URL, size, active flag and layout, each optional and null by
 * default.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.extension.IxmeRioLayout

@Keep
internal data class IxmeRioBadgeParams(
    val imageUrl: String? = null,
    val size: IxmeRioBadgeSize? = null,
    val active: Boolean? = null,
    val layout : IxmeRioLayout? = null
)
