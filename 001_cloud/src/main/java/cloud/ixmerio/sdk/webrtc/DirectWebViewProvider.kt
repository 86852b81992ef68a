/*
 * Finds the base web view in the streamer activity's layout by id, repeating the lookup on every
 * call.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView

internal class DirectWebViewProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<IxmeRioBaseWebView> {
    override fun invoke(): IxmeRioBaseWebView = activity.findViewById(R.id.directWebView)
}
