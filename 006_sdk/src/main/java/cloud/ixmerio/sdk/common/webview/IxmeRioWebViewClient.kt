package cloud.ixmerio.sdk.common.webview

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class IxmeRioWebViewClient : WebViewClient() {
    /**
     * Starts true so an error before any page start doesn't blank the view.
     */
    private var loadingFinished = true
    private var previousUrl: String? = null
    private var loadUrlJob: Job? = null


    private fun handlingError(view: WebView?, errorCode: Int?) {
        val errorMessage = when (errorCode) {
            WebViewClient.ERROR_CONNECT -> "Failed to connect to the server"
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "Failed to perform SSL handshake"
            WebViewClient.ERROR_HOST_LOOKUP -> "Server or proxy hostname lookup failed"
            WebViewClient.ERROR_PROXY_AUTHENTICATION -> "User authentication failed on proxy"
            WebViewClient.ERROR_REDIRECT_LOOP -> "Too many redirects"
            WebViewClient.ERROR_UNKNOWN -> "Generic error"
            WebViewClient.ERROR_BAD_URL -> "Check entered URL.."
            WebViewClient.ERROR_AUTHENTICATION -> "User authentication failed on server"
            WebViewClient.ERROR_TIMEOUT -> "The server is taking too much time to communicate. Try again later."
            WebViewClient.ERROR_TOO_MANY_REQUESTS -> "Too many requests during this load"
            else -> {
                null
            }
        }

        // Only mid-load: keep the failing URL and show about:blank, whose onPageFinished then
        // schedules the reload.
        if (!loadingFinished) {
            val url = view?.url
            if (!url.isNullOrEmpty() && url != "about:blank")
                previousUrl = url

            view?.loadUrl("about:blank")
        }

        errorMessage?.let {
            Log.e("IxmeRioPlayerWebView", "WebView error message : $it")
        }

    }

    /*
     * onPageStarted url가 "about:blank"이 아니면 previousUrl를 url로 저장함
    * @param  {WebView} view - 웹뷰
    * @param  {String} url - 로드하려는 웹뷰의 url
    * @param  {Bitmap} favicon - url에 표시할 favicon
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadingFinished = false

        if (!url.isNullOrEmpty() && url != "about:blank")
            previousUrl = url
    }


    /*
     * onPageFinished 페이지 완료됬을때 로드가 되었다고 true로 변경 url이 about:blank 이 아닐경우만
     * url이 about:blank이면 2초 딜레이를 두고 previousUrl을 로드하기 위해 재시도 로드가 완료되지 않은 상태로 변경
     * @param  {WebView} view - 웹뷰
     * @param  {String} url - 로드하려는 웹뷰의 url
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val activity = (view?.context as? LifecycleOwner)
        // Skips the retry for the about:blank loaded on ON_DESTROY.
        if (activity?.lifecycle?.currentState == Lifecycle.State.DESTROYED)
            return
        if (url.isNullOrEmpty().not() && url != "about:blank") {
            loadingFinished = true
            // A real page has loaded, so a retry still pending from an earlier error is dropped.
            loadUrlJob?.cancel()
        } else {
            loadingFinished = false
            // Cancelling keeps at most one retry pending.
            loadUrlJob?.cancel()
            // Tied to the owner's scope, so a destroyed owner cancels it; without a LifecycleOwner
            // no retry happens.
            loadUrlJob = activity?.lifecycleScope?.launch {
                delay(2000L)
                view?.loadUrl(previousUrl ?: "about:blank")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // From API 23 main-frame errors are handled by the WebResourceRequest overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            handlingError(view, errorCode)
    }

    override fun onReceivedError(
        view: WebView?, request: WebResourceRequest?, error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures leave the page as it is.
        if (request?.isForMainFrame != true)
            return
        // WebResourceError.errorCode needs API 23; below that the view is still blanked but
        // nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            handlingError(view, error?.errorCode)
        else
            handlingError(view, null)
    }

}
