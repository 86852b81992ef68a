package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * The viewing session the page's events belong to (eSlSid).
 */
@Keep
internal data class IxmeRioShortformMessageOnChangedSessionInfo(
    val eSlSid: String?,
) : IxmeRioShortformBaseMessage()
