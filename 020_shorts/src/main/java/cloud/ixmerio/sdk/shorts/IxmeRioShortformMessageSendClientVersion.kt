/*
 * Pairs nullable app and SDK version strings in one base-message subtype.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformMessageSendClientVersion(
    val appVersion: String?,
    val sdkVersion: String?,
) : IxmeRioShortformBaseMessage()
