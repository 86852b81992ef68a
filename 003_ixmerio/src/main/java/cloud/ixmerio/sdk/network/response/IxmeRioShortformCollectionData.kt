/*
 * Immutable parcelable response model wrapping a nullable list of shortform items with cursor and
 * title metadata.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformCollectionData (
    val srn: String?,
    val cursor: String?,
    val hasMore: Boolean,
    val reference: String?,
    val shortsList: List<IxmeRioShortformData>?,
    val title: String?,
): Parcelable
