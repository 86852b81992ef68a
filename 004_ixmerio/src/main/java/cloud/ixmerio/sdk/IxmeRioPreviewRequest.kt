package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse

/**
 * The live-campaign request a preview makes before it plays.
 */
internal object IxmeRioPreviewRequest {
    /**
     * The campaign's live information, or null when the request fails.
     */
    suspend fun fetch(accessKey: String, campaignKey: String): IxmeRioPlayerLiveResponse? =
        requestLiveResponse(accessKey, campaignKey)
}
