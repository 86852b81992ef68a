/*
 * Value message that holds three nullable strings (userJWT, guestUid and adId) and is compared by
 * content.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnChangedUserAuthSdk(
    val userJWT: String?,
    val guestUid: String?,
    val utmSource: String? = null,
    val utmMedium: String? = null,
    val utmCampaign: String? = null,
    val utmContent: String? = null,
    val adId: String? = null
) : IxmeRioShortformBaseMessage()
