/*
 * Builds each streamer URL from the configured campaign event-trace host and the given keys, then
 * sends it through IxmeRioNetworkModule.call. Every method goes through base(), and
 * campaign-scoped ones go through campaign(), which calls base() first. As a result, a missing
 * access key is always reported before a missing campaign key. Methods without a result call with
 * String as the type and discard what comes back, so only a thrown error signals failure.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerDropRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerEndCampaignRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerProtocol
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerReadyRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerStartCampaignRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerStatusRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerUserDeviceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioStreamerCampaignResponse
import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse
import cloud.ixmerio.sdk.network.response.IxmeRioStreamerStatusResponse
import cloud.ixmerio.sdk.network.response.IxmeRioStreamingConfig

/**
 * The streamer API sits on the campaign eventTraceHost, beside the live API
 * (`{eventTraceHost}/v2/{accessKey}/streamer/...`). A null or empty access key, or campaign key
 * where one is needed, is refused before any request.
 */
class IxmeRioNetworkStreamerServiceImpl : IxmeRioNetworkStreamerService {

    private suspend fun base(accessKey: String?): String {
        if (accessKey.isNullOrEmpty()) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        // A missing campaign section and a null eventTraceHost both end in NOT_INITIALIZED_CONFIG.
        val host = IxmeRioNetwork.getSafeHostConfig().campaign?.eventTraceHost
            ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        return "$host/v2/$accessKey/streamer"
    }

    /**
     * base() runs first, so an empty access key throws NOT_INITIALIZED_ACCESS_KEY even when the
     * campaign key is also missing. With a campaign key "c", "/campaign/c" is appended to the
     * base.
     */
    private suspend fun campaign(accessKey: String?, campaignKey: String?): String {
        val base = base(accessKey)
        if (campaignKey.isNullOrEmpty()) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        return "$base/campaign/$campaignKey"
    }

    /**
     * An empty map is sent as the body because this POST carries no fields of its own.
     */
    override suspend fun createCampaign(accessKey: String?): IxmeRioStreamerCampaignResponse =
        IxmeRioNetworkModule.call(IxmeRioNetworkModule.Method.POST, "${base(accessKey)}/campaign", requestBodyData = emptyMap<String, Any>())

    override suspend fun userDevice(accessKey: String?, ixmeRioStreamerUserDeviceRequest: IxmeRioStreamerUserDeviceRequest) {
        // The String result is dropped; the caller learns of failure only through an exception.
        IxmeRioNetworkModule.call<String>(IxmeRioNetworkModule.Method.POST, "${base(accessKey)}/device", ixmeRioStreamerUserDeviceRequest)
    }

    /**
     * The protocol query value is protocol.name, for example RTC, added beside the ready body.
     */
    override suspend fun ready(
        accessKey: String?,
        campaignKey: String?,
        protocol: IxmeRioStreamerProtocol,
        ixmeRioStreamerReadyRequest: IxmeRioStreamerReadyRequest
    ): IxmeRioStreamerReadyResponse = IxmeRioNetworkModule.call(
        IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/ready", ixmeRioStreamerReadyRequest,
        queries = mapOf("protocol" to protocol.name)
    )

    /**
     * The Boolean goes into the query map unchanged; the body carries the stream stats.
     */
    override suspend fun startStream(accessKey: String?, campaignKey: String?, isRehearsal: Boolean, ixmeRioStreamerStatusRequest: IxmeRioStreamerStatusRequest) {
        IxmeRioNetworkModule.call<String>(
            IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/stream/start", ixmeRioStreamerStatusRequest,
            queries = mapOf("isRehearsal" to isRehearsal)
        )
    }

    /**
     * Same URL shape as startStream but ending in stream/stop, with canceled as the query flag.
     */
    override suspend fun stopStream(accessKey: String?, campaignKey: String?, canceled: Boolean, ixmeRioStreamerStatusRequest: IxmeRioStreamerStatusRequest) {
        IxmeRioNetworkModule.call<String>(
            IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/stream/stop", ixmeRioStreamerStatusRequest,
            queries = mapOf("canceled" to canceled)
        )
    }

    /**
     * Reuses the stats body of startStream and stopStream, but this call returns the server's
     * stream state.
     */
    override suspend fun status(accessKey: String?, campaignKey: String?, ixmeRioStreamerStatusRequest: IxmeRioStreamerStatusRequest): IxmeRioStreamerStatusResponse =
        IxmeRioNetworkModule.call(IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/stream/status", ixmeRioStreamerStatusRequest)

    /**
     * Only the device id is sent; the campaign comes from the URL.
     */
    override suspend fun drop(accessKey: String?, campaignKey: String?, ixmeRioStreamerDropRequest: IxmeRioStreamerDropRequest) {
        IxmeRioNetworkModule.call<String>(IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/stream/drop", ixmeRioStreamerDropRequest)
    }

    /**
     * Posts to "{campaign}/start", which is distinct from "{campaign}/stream/start" used by
     * startStream.
     */
    override suspend fun startCampaign(accessKey: String?, campaignKey: String?, ixmeRioStreamerStartCampaignRequest: IxmeRioStreamerStartCampaignRequest) {
        IxmeRioNetworkModule.call<String>(IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/start", ixmeRioStreamerStartCampaignRequest)
    }

    override suspend fun endCampaign(accessKey: String?, campaignKey: String?, ixmeRioStreamerEndCampaignRequest: IxmeRioStreamerEndCampaignRequest) {
        IxmeRioNetworkModule.call<String>(IxmeRioNetworkModule.Method.POST, "${campaign(accessKey, campaignKey)}/end", ixmeRioStreamerEndCampaignRequest)
    }

    /**
     * A GET with no body; each field of the result may be null.
     */
    override suspend fun streamingConfig(accessKey: String?, campaignKey: String?): IxmeRioStreamingConfig =
        IxmeRioNetworkModule.call(IxmeRioNetworkModule.Method.GET, "${campaign(accessKey, campaignKey)}/streaming-config")
}
