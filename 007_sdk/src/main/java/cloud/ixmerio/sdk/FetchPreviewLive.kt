/*
 * Fetches the live response for the given keys, turning any thrown exception into a null result.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse

internal suspend fun fetchPreviewLive(accessKey: String, campaignKey: String): IxmeRioPlayerLiveResponse? =
    runCatching { IxmeRioNetworkPlayerServiceImpl().live(accessKey, campaignKey) }.getOrNull()
