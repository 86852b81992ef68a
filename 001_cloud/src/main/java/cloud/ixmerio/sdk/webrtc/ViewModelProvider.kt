/*
 * Builds a new streamer view model from the activity's lifecycle, its campaign key, fresh player
 * and streamer network services, and its shared preferences. If streamerData is null, the campaign
 * key passed in is null.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioNetworkStreamerServiceImpl

internal class ViewModelProvider constructor(private val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCStreamerViewModel {
    override fun invoke(): IxmeRioWebRTCStreamerViewModel {
        return IxmeRioWebRTCStreamerViewModel(
            activity.lifecycle,
            activity.streamerData?.campaignKey,
            IxmeRioNetworkPlayerServiceImpl(),
            IxmeRioNetworkStreamerServiceImpl(),
            activity.sharedPreferences
        )
    }
}
