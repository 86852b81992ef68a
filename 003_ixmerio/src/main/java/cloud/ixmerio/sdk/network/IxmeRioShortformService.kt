/*
 * Declares the suspend request for a shortform collection, with optional collection id, keyword,
 * cursor and featured filters and a default limit of 10.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionData

internal interface IxmeRioShortformService {
   suspend fun shortformCollection(
        accessKey: String?,
        collectionId: String? = null,
        keyword: String? = null,
        cursor: String? = null,
        limit: Int = 10,
        isFeatured: Boolean? = null
   ): IxmeRioShortformCollectionData?
}
