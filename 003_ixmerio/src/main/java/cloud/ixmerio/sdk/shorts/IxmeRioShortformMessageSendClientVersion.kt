/*
 * Message carrying appVersion and sdkVersion strings, either of which may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageSendClientVersion(
    val appVersion: String?,
    val sdkVersion: String?,
) : IxmeRioShortformBaseMessage()
