/*
 * Returns a lambda that builds a view model from this activity and its web view.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl

internal fun IxmeRioBasePlayerActivity.viewModelInit(): () -> IxmeRioBasePlayerViewModel {
    return { IxmeRioBasePlayerViewModel(this, this, webView, IxmeRioNetworkPlayerServiceImpl()) }
}
