/*
 * Builds the activity's view model from its lifecycle, campaign key, new player and streamer
 * network services, and the shared preferences helper. Resolving viewModel therefore also resolves
 * campaignKey and sharedPreferences first.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioNetworkStreamerServiceImpl

internal class ViewModelLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<IxmeRioWebRTCStreamerViewModel> {
    override fun invoke(): IxmeRioWebRTCStreamerViewModel {
        return IxmeRioWebRTCStreamerViewModel(
            activity.lifecycle,
            activity.campaignKey,
            IxmeRioNetworkPlayerServiceImpl(),
            IxmeRioNetworkStreamerServiceImpl(),
            activity.sharedPreferences
        )
    }
}
