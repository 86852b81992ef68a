/*
 * Message pairing an srn with an isShown flag, where only srn may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessagePlayerShown(
    val srn: String?,
    val isShown: Boolean,
) : IxmeRioShortformBaseMessage()
