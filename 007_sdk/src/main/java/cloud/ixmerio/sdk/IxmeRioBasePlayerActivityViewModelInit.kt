package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl

fun IxmeRioBasePlayerActivity.viewModelInit(): () -> IxmeRioPlayerViewModel {
    // Returns a factory, so the view model and its webView read happen only when invoked.
    return { IxmeRioPlayerViewModel(this, this, webView, IxmeRioNetworkPlayerServiceImpl()) }
}
