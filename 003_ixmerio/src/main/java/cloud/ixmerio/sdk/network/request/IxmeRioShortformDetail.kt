/*
 * Parcelable title, description and mutable tag list, whose parcel write and read code Parcelize
 * generates.
 */
package cloud.ixmerio.sdk.network.request

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class IxmeRioShortformDetail(
    val title: String,
    val description: String,
    val tags: MutableList<String>
) : Parcelable
