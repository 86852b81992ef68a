/*
 * Holds optional parameters for a shortform collection request; every field defaults to null, so
 * callers set only the filters, paging and flags they need.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Keep marks this class so code shrinkers such as R8 do not remove or rename it.
 */
@Keep
data class IxmeRioShortformCollectionRequest(
    val shortsId: String? = null,
    val shortsCollectionId: String? = null,
    val tags: List<String>? = null,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    val brands: List<String>? = null,
    val skus: List<String>? = null,
    val finite: Boolean? = null,
    val shuffle: Boolean? = null,
    val reference: String? = null,
    val count: Int? = null,
    val isRealtimeRequest: Boolean? = null,
)
