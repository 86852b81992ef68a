package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Keep stops shrinking from removing or renaming these properties, so their names stay as written;
 * only showPrice cannot be null.
 */
@Keep
@Parcelize
data class IxmeRioShortformProductData(
    val brand: String?,       // null 허용
    val currency: String?,    // null 허용
    val description: String?, // null 허용
    val discountPrice: Double?, // null 허용
    val discountRate: Double?,  // null 허용
    val imageUrl: String?,    // null 허용
    val name: String?,        // null 허용
    val originalPrice: Double?, // null 허용
    val productId: String?,   // null 허용
    val showPrice: Boolean,
    val sku: String?,         // null 허용
    val stockStatus: String?,
    val url: String?          // null 허용
) : Parcelable
