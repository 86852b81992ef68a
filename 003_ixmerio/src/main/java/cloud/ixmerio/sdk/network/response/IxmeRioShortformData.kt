/*
 * Immutable, parcelable response model for one shortform item; every field, including its nested
 * activity, cards and detail, is nullable.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformData (
    val shortsId: String?,
    val srn: String?,
    val activity: IxmeRioShortformActivity?,
    val reference: String?,
    val cards: List<IxmeRioShortformCardData>?,
    val shortsDetail: IxmeRioShortformDetailData?,
    val shortsType: String?,
    val traceId: String?
) : Parcelable
