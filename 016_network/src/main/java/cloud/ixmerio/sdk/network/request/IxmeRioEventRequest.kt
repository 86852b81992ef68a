/*
 * Carries one event's identifiers, type and referrer, plus an optional list of products.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Only createdAt is non-nullable, so every request must supply a timestamp.
 */
@Keep
data class IxmeRioEventRequest(
    val anonId: String?,
    val custom: String?,
    val env: String?,
    val ceId: String?,
    val gaId: String?,
    val osType: String?,
    val products: List<IxmeRioEventProduct>?,
    val referrer: String?,
    val type: String?,
    val userId: String?,
    val orderId: String?,
    val createdAt: Long
)
