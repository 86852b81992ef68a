/*
 * Factory function that builds a new WebRTC player view model from the activity's lifecycle and a
 * fresh network player service on each call.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl

internal class RtcViewModelProvider(private val activity: IxmeRioWebRTCPlayerActivity) : () -> IxmeRioWebRTCPlayerViewModel {
    override fun invoke(): IxmeRioWebRTCPlayerViewModel {
        return IxmeRioWebRTCPlayerViewModel(
            activity.lifecycle,
            IxmeRioNetworkPlayerServiceImpl()
        )
    }
}
