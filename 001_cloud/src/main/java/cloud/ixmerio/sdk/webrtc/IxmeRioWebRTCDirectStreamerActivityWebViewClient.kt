/*
 * After each page load, reads the soft navigation height from the WebView's context and sets it as
 * the chat bottom margin. This is skipped when the WebView, context or height is null.
 */
package cloud.ixmerio.sdk.webrtc

import android.webkit.WebView
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient

class IxmeRioWebRTCDirectStreamerActivityWebViewClient(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : IxmeRioWebViewClient() {
    override fun onPageFinished(webView: WebView?, finishedUrl: String?) {
        // The base handling runs before the margin is set.
        super.onPageFinished(webView, finishedUrl)
        val softNavigationHeight = if(webView == null) null else webView.context?.getSoftNavigationHeight()
        softNavigationHeight?.let{ activity.appInterface.setChattingBottomMargin(it) }
    }

}
