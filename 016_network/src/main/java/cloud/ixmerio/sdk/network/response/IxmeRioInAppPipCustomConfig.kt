/*
 * Groups optional badge and text-box parameters; either may be null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioInAppPipCustomConfig(
    val badge: IxmeRioBadgeParams? = null,
    val textBox: IxmeRioTextBoxParams? = null
)
