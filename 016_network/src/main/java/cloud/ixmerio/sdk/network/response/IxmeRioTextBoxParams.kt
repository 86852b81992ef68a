/*
 * Bundles a text box's text, font, box styling, active flag and layout, each defaulting to null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.extension.IxmeRioLayout

@Keep
internal data class IxmeRioTextBoxParams(
    val text: String? = null,
    val font: IxmeRioFont? = null,
    val box: IxmeRioTextBoxLayout? = null,
    val active: Boolean? = null,
    val layout: IxmeRioLayout? = null
)
