/*
 * Holds a brand's numeric id with an optional identifier, image URL, name and trace id, as one
 * Parcelable value.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformBrand(
    val id: Int,
    val identifier: String?,
    val imageUrl: String?,
    val name: String?,
    val traceId : String?,
) :Parcelable
