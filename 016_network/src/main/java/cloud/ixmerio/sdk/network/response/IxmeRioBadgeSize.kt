/*
 * Optional badge dimensions: width, height and a maximum width, each null unless set.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioBadgeSize(
    val width: Int? = null,
    val height: Int? = null,
    val maxWidth : Int? = null
)
