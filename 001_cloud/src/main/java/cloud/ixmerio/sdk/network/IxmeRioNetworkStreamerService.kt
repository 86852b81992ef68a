/*
 * Declares the broadcaster's server calls as suspend functions. createCampaign and userDevice need
 * only the access key, and every other call also names one campaign by its key. Only
 * createCampaign, ready, status and streamingConfig return a body; the others return Unit.
 */
package cloud.ixmerio.sdk.network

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
 * Streamer (broadcaster) API. Calls suspend and throw on failure. A null key stands for one that
 * is not set.
 */
interface IxmeRioNetworkStreamerService {

    /**
     * The returned campaignKey may be null, so check it before passing it as campaignKey to the
     * other calls.
     */
    suspend fun createCampaign(accessKey: String?): IxmeRioStreamerCampaignResponse

    suspend fun userDevice(accessKey: String?, ixmeRioStreamerUserDeviceRequest: IxmeRioStreamerUserDeviceRequest)

    /**
     * The implementation sends protocol as a query value named after the enum constant (for
     * example RTC), not in the body.
     */
    suspend fun ready(
        accessKey: String?,
        campaignKey: String?,
        protocol: IxmeRioStreamerProtocol,
        ixmeRioStreamerReadyRequest: IxmeRioStreamerReadyRequest
    ): IxmeRioStreamerReadyResponse

    /**
     * isRehearsal travels as a query flag, separate from the status body.
     */
    suspend fun startStream(accessKey: String?, campaignKey: String?, isRehearsal: Boolean, ixmeRioStreamerStatusRequest: IxmeRioStreamerStatusRequest)

    /**
     * canceled travels as a query flag; the body is the same stats request type used by
     * startStream and status.
     */
    suspend fun stopStream(accessKey: String?, campaignKey: String?, canceled: Boolean, ixmeRioStreamerStatusRequest: IxmeRioStreamerStatusRequest)

    suspend fun status(accessKey: String?, campaignKey: String?, ixmeRioStreamerStatusRequest: IxmeRioStreamerStatusRequest): IxmeRioStreamerStatusResponse

    suspend fun drop(accessKey: String?, campaignKey: String?, ixmeRioStreamerDropRequest: IxmeRioStreamerDropRequest)

    suspend fun startCampaign(accessKey: String?, campaignKey: String?, ixmeRioStreamerStartCampaignRequest: IxmeRioStreamerStartCampaignRequest)

    suspend fun endCampaign(accessKey: String?, campaignKey: String?, ixmeRioStreamerEndCampaignRequest: IxmeRioStreamerEndCampaignRequest)

    /**
     * Unlike every other call here, which POSTs, this is read with GET and has no body.
     */
    suspend fun streamingConfig(accessKey: String?, campaignKey: String?): IxmeRioStreamingConfig
}
