/*
 * Groups a type string, a detail and a mutable card list into one Parcelable shorts payload.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortFormData (
    val shortsType: String,
    val shortsDetail: IxmeRioShortformDetail,
    val cards: MutableList<IxmeRioShortformCard>
) : Parcelable
