/*
 * Immutable data holder for a shortform collection response, which can be passed through Android
 * bundles as a Parcelable.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel code, so IxmeRioShortformData must itself be parcelable; Keep
 * stops code shrinking from removing or renaming the class.
 */
@Parcelize
@Keep
data class IxmeRioShortformCollectionResponse(
    val srn: String?,
    val cursor: String?,
    val hasMore: Boolean,
    val reference: String?,
    val shortsList: List<IxmeRioShortformData>?,
    val title: String?,
) : Parcelable
