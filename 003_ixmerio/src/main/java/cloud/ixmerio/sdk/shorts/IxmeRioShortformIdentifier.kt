package cloud.ixmerio.sdk.shorts

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Kept through shrinking so field names survive; either id may be null.
 */
@Keep
@Parcelize
data class IxmeRioShortformIdentifier(
    val shortsId: String?,
    val srn: String?
) : Parcelable
