package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerWebRTCClosetResponse

/**
 * The live API sits on the campaign eventTraceHost, beside the player event trace
 * (`{eventTraceHost}/v2/{accessKey}/campaign/...`).
 */
internal class IxmeRioPlayerServiceImpl : IxmeRioPlayerService {

    /**
     * A null or empty access or campaign key is refused before any request. The host config
     * itself needs the access key set in IxmeRioCommon.
     */
    override suspend fun live(accessKey: String?, campaignKey: String?): IxmeRioPlayerLiveResponse {
        if (accessKey.isNullOrEmpty()) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        if (campaignKey.isNullOrEmpty()) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        val host = IxmeRioNetwork.getSafeHostConfig().campaign?.eventTraceHost
            ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        return IxmeRioNetworkModule.call(
            method = IxmeRioNetworkModule.Method.GET,
            endpoint = "$host/v2/$accessKey/campaign/$campaignKey/live"
        )
    }

    /** The discovery URL comes from the page or the live API as a whole URL. */
    override suspend fun webrtcCloset(url: String): IxmeRioPlayerWebRTCClosetResponse {
        return IxmeRioNetworkModule.call(
            method = IxmeRioNetworkModule.Method.GET,
            endpoint = url
        )
    }
}
