package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Keep stops shrinking from removing or renaming these properties, so their names stay as written;
 * only showPrice cannot be null.
 */
@Keep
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
)
