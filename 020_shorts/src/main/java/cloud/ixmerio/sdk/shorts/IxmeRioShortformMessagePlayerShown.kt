/*
 * Holds srn and whether a player is shown, as a base message.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessagePlayerShown(
    val srn: String?,
    val isShown: Boolean,
) : IxmeRioShortformBaseMessage()
