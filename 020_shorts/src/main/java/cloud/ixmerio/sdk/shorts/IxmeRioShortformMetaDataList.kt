/*
 * Groups one shortform item, an item list, a collection response and a collection query in one
 * holder; any of the four may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMetaDataList(
    val shorts: IxmeRioShortformData?,
    val shortsList: List<IxmeRioShortformData>?,
    val shortsCollection: IxmeRioShortformCollectionResponse?,
    val collectionQuery: IxmeRioShortformCollectionData?
)
