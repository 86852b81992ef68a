/*
 * Holds one entry's details: brand, product banner, product list, tags, title and description.
 * Every field except productCount may be null, and @Parcelize makes it Parcelable.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioShortformDetailData(
    val brand: IxmeRioShortformBrand?,
    val description: String?,
    val productBanner: IxmeRioShortformProductBanner?,
    val productCount: Int,
    val products: List<IxmeRioShortformProductData>?,
    val tags: List<String>?,
    val title: String?
) : Parcelable
