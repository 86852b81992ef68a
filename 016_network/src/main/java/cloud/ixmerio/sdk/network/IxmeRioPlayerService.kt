package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse

/**
 * Live-campaign API of the player. Calls suspend and throw on failure; callers turn a failure
 * into no response. A null key stands for one that is not set.
 */
internal interface IxmeRioPlayerService {

    suspend fun live(accessKey: String?, campaignKey: String?): IxmeRioPlayerLiveResponse
}
