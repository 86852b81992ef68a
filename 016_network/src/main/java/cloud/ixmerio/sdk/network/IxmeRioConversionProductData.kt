package cloud.ixmerio.sdk.network

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioEventProduct

@Keep
data class IxmeRioConversionProductData(
    val productId: String? = null,
    val customerProductId: String? = null,
    val sku: String? = null,
    val url: String? = null,
    val purchaseQuantity: Int? = 0,
    val purchaseUnitPrice: Double? = 0.0,
) {
    /**
     * Passed by position, so order must follow IxmeRioEventProduct's constructor; an explicit
     * null overrides the 0 defaults.
     */
    fun toRequest() =
        IxmeRioEventProduct(
            productId,
            customerProductId, sku, url, purchaseQuantity, purchaseUnitPrice
        )
}
