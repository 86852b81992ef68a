/*
 * Parcelable holder that pairs a shorts ID with an srn, either of which may be null.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformRequiredLandingData(
    val shortsId: String?,
    val srn: String?,
) : Parcelable
