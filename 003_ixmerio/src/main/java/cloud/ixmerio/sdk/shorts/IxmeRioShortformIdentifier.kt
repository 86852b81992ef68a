package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Kept through shrinking so field names survive; either id may be null.
 */
@Keep
data class IxmeRioShortformIdentifier(
    val shortsId: String?,
    val srn: String?
)
