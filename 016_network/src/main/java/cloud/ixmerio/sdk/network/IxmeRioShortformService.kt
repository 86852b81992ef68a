/*
 * Declares the suspending shortform calls: fetching a collection, items related to a request,
 * items by id, and the available filters, with the first three sharing one collection response
 * type.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterResponse

/**
 * Shortform API under `{shortformApiEndpoint}/sdk/v1/{accessKey}/`; a null access key fails
 * before any request is sent.
 */
internal interface IxmeRioShortformService {
    suspend fun collection(
        accessKey: String?,
        request: IxmeRioShortformCollectionRequest?
    ): IxmeRioShortformCollectionResponse

    /**
     * Gives back the same response type as collection, so callers can handle both lists the same
     * way.
     */
    suspend fun related(
        accessKey: String?,
        request: IxmeRioShortformRelatedRequest?
    ): IxmeRioShortformCollectionResponse

    suspend fun get(
        accessKey: String?,
        ids: List<String>
    ): IxmeRioShortformCollectionResponse

    /**
     * Needs only the access key and takes no request object.
     */
    suspend fun filters(accessKey: String?): IxmeRioShortformFilterResponse
}
