/*
 * Builds and sends the short-form service requests through IxmeRioNetworkModule.call. Each public
 * method first derives a base URL from the configured endpoint and the access key, then appends a
 * fixed path. It then passes either a request body object or query parameters. Shorts lookups use
 * safeApiEndpoint from getSafeShortsConfig, while event traces use the optional sdk
 * eventTraceEndpoint. A null access key raises IxmeRioCommonError before anything is sent, and the
 * class keeps no state of its own.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse

internal class IxmeRioShortformServiceImpl: IxmeRioShortformService {
    
    /**
     * Throws IxmeRioCommonError when accessKey is null, before any request is made. The trailing
     * "/" lets callers append a path with no leading slash; endpoint "E" and key "k" give
     * "E/sdk/v1/k/shorts/collection".
     */
    private suspend fun getBaseShortsUrl(accessKey: String?): String {
        return if (accessKey != null) {
            IxmeRioNetwork.getSafeShortsConfig().safeApiEndpoint + "/sdk/v1/" + accessKey + "/"
        } else {
            throw IxmeRioCommonError("AccessKey is null")
        }
    }

    /**
     * Like getBaseShortsUrl, this throws on a null accessKey, but it returns null when the sdk
     * section or its eventTraceEndpoint is missing. It uses "/v1/" without "/sdk", so endpoint "T"
     * and key "k" give "T/v1/k/".
     */
    private suspend fun getBaseEventTraceUrl(accessKey: String?): String? {
        return if (accessKey != null) {
            IxmeRioNetwork.getSafeShortsConfig().sdk?.eventTraceEndpoint?.let { it + "/v1/" + accessKey + "/" }
        } else {
            throw IxmeRioCommonError("AccessKey is null")
        }
    }

    override suspend fun collection(
        accessKey: String?,
        shortsId: String?,
        reference: String?,
        count: Int,
        tags: List<String>?,
        tagSearchOperator: IxmeRioShortformTagSearchOperator?,
        brands: List<String>?,
        finite: Boolean?,
        shuffle: Boolean?
    ): IxmeRioShortformCollectionResponse? {
        // getBaseShortsUrl runs while the arguments are evaluated, so a null accessKey throws
        // before call starts. The accessKey travels both in the URL and in the request body.
        return IxmeRioNetworkModule.call<IxmeRioShortformCollectionResponse>(
            method = IxmeRioNetworkModule.Method.POST,
            endpoint = getBaseShortsUrl(accessKey) + "shorts/collection",
            requestBodyData = IxmeRioShortformCollectionRequest(
                accessKey = accessKey,
                shortsId = shortsId,
                reference = reference,
                count = count,
                tags = tags,
                tagSearchOperator = tagSearchOperator,
                brands = brands,
                finite = finite,
                shuffle = shuffle
            ),
        )
    }

    override suspend fun related(
        accessKey: String?,
        shortsId: String?,
        reference: String?,
        productId: Long?,
        customerProductId: String?,
        name: String?,
        sku: String?,
        url: String?,
        count: Int,
        tags: List<String>?,
        tagSearchOperator: IxmeRioShortformTagSearchOperator?,
        brands: List<String>?,
        detailInfo: Boolean?,
        finite: Boolean?,
        shuffle: Boolean?
    ): IxmeRioShortformCollectionResponse? {
        // Follows the same URL and body pattern as collection but posts to shorts/related. It adds
        // productId, customerProductId, name, sku, url and detailInfo, and decodes into the same
        // response type as collection.
        return IxmeRioNetworkModule.call<IxmeRioShortformCollectionResponse>(
            method = IxmeRioNetworkModule.Method.POST,
            endpoint = getBaseShortsUrl(accessKey) + "shorts/related",
            requestBodyData = IxmeRioShortformRelatedRequest(
                accessKey = accessKey,
                shortsId = shortsId,
                reference = reference,
                productId = productId,
                customerProductId = customerProductId,
                name = name,
                sku = sku,
                url = url,
                count = count,
                tags = tags,
                tagSearchOperator = tagSearchOperator,
                brands = brands,
                detailInfo = detailInfo,
                finite = finite,
                shuffle = shuffle
            ),
        )
    }

    override suspend fun get(
        accessKey: String?,
        ids: List<String>,
    ): IxmeRioShortformCollectionResponse? {
        // This is the only method using GET, and it has no request body. The ids go as one
        // comma-joined query value, so ["a","b"] becomes ids "a,b", sent alongside keepEmpty true.
        return IxmeRioNetworkModule.call<IxmeRioShortformCollectionResponse>(
            method = IxmeRioNetworkModule.Method.GET,
            endpoint = getBaseShortsUrl(accessKey) + "shortform/ids",
            queryParams = mapOf("ids" to ids.joinToString(","), "keepEmpty" to true)
        )
    }

    override suspend fun eventTrace(
        accessKey: String?,
        srn: String?,
        eventName: String?,
        eventType: String?,
        eventCategory: String?,
        createdAt: Long,
        env: String?,
        osType: String?,
        referrer: String?,
        values: List<String>?
    ) {
        // Nothing is sent when no event trace endpoint is configured
        val baseUrl = getBaseEventTraceUrl(accessKey) ?: return
        // The body omits accessKey, which is carried only in the URL, and maps eventName onto the
        // request's name field. The call's Unit result is not used.
        IxmeRioNetworkModule.call<Unit>(
            method = IxmeRioNetworkModule.Method.POST,
            endpoint = baseUrl + "shorts/eventTrace",
            requestBodyData = IxmeRioShortformEventTraceRequest(
                srn = srn,
                eventType = eventType,
                eventCategory = eventCategory,
                createdAt = createdAt,
                env = env,
                name = eventName,
                osType = osType,
                referrer = referrer,
                values = values
            ),
        )
        return
    }
}
