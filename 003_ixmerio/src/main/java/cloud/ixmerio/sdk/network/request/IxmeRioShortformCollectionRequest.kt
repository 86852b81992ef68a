/*
 * Immutable request parameters for fetching a shortform collection, parcelable so they can travel
 * between Android components.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Every field except count is nullable, so callers may leave filters unset.
 */
@Keep
@Parcelize
data class IxmeRioShortformCollectionRequest (
    val accessKey : String?,
    val shortsId : String?,
    val reference: String?,
    val count : Int,
    val tags : List<String>?,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    val brands : List<String>?,
    val finite: Boolean?,
    val shuffle: Boolean?,
) : Parcelable
