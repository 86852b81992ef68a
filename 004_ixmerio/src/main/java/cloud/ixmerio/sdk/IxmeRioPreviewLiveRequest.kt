package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.network.IxmeRioPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse

/**
 * Fetches the live information for this preview's campaign, or null if the request fails.
 *
 * @see IxmeRioPreview
 */
internal suspend fun IxmeRioPreview.fetchLive(): IxmeRioPlayerLiveResponse? =
    runCatching {
        // Any exception thrown while building or running the request becomes null for the caller.
        IxmeRioPlayerServiceImpl().live(this.getAccessKey()!!, this.campaignKey!!)
    }.getOrNull()
