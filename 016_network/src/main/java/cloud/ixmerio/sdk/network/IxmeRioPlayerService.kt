package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerWebRTCClosetResponse

/**
 * Live-campaign API of the player. Calls suspend and throw on failure; callers turn a failure
 * into no response. A null key stands for one that is not set.
 */
internal interface IxmeRioPlayerService {

    suspend fun live(accessKey: String?, campaignKey: String?): IxmeRioPlayerLiveResponse

    /** Asks a campaign's RTC discovery URL for the signalling URL to play from. */
    suspend fun webrtcCloset(url: String): IxmeRioPlayerWebRTCClosetResponse
}
