/*
 * Holds one product's details as an immutable value that can be parceled; every field except
 * showPrice may be null.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Keep stops code shrinking from removing or renaming this class, and Parcelize generates the
 * Parcelable code from the constructor properties.
 */
@Keep
@Parcelize
data class IxmeRioShortformProductData(
    val brand: String?,
    val currency: String?,
    val description: String?,
    val discountPrice: Double?,
    val discountRate: Double?,
    val imageUrl: String?,
    val name: String?,
    val originalPrice: Double?,
    val productId: Long?,
    val showPrice: Boolean,
    val sku: String?,
    val stockStatus: String?,
    val url: String?
): Parcelable
