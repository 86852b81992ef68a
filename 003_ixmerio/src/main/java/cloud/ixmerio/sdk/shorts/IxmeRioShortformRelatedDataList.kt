/*
 * Holds a nullable list of short-form items alongside a nullable related query.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Data class equality compares both fields by value.
 */
@Keep
data class IxmeRioShortformRelatedDataList(
    val shortsList: List<IxmeRioShortformData>?,
    val relatedQuery: IxmeRioShortformRelatedData?
)
