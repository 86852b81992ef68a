/*
 * Fetches the live response for an access key and campaign key through a new service instance,
 * returning null on any thrown error.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.network.IxmeRioPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse

internal suspend fun requestLiveResponse(accessKey: String, campaignKey: String): IxmeRioPlayerLiveResponse? {
    return try {
        IxmeRioPlayerServiceImpl().live(
            accessKey = accessKey,
            campaignKey = campaignKey,
        )
    } catch (t: Throwable) {
        null
    }
}
