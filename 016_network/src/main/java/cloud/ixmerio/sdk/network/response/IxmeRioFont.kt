/*
 * Optional font size and color string, both null unless set.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioFont(
    val size: Int? = null,
    val color: String? = null
)
