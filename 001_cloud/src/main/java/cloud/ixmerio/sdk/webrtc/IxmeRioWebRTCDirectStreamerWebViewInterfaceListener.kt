package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * What the direct streamer's studio page asks of the app.
 */
internal interface IxmeRioWebRTCDirectStreamerWebViewInterfaceListener {
    fun onError(error: IxmeRioCommonError)
    fun onProductCountChanged(count: Int)
    fun close()
    fun onShowProductPage()
    fun onDismissProductPage()
    fun onBackButtonClicked()
}
