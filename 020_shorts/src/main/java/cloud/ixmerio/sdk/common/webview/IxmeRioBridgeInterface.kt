package cloud.ixmerio.sdk.common.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData

/**
 * The JavaScript object "IxmeRioBridgeInterface" on a host's own WebView: page events go to
 * receivedShortsData (on the main thread), and the observers send messages and requests back
 * through sendingShortsData / requestWebShortsData. All three are shared by every page.
 */
@Keep
class IxmeRioBridgeInterface(private val webView: WebView) {

    companion object {
        val sendingShortsData = IxmeRioStaticLiveData<Pair<String, String>>()
        val requestWebShortsData = IxmeRioStaticLiveData<String>()
        val receivedShortsData = IxmeRioStaticLiveData<Pair<String, String?>>()
    }

    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, payload: String?) {
        Handler(Looper.getMainLooper()).post {
            receivedShortsData.value = ixmerioEvent to payload
        }
    }
}
