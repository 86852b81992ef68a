/*
 * A ConstraintLayout that inflates a layout holding a WebView, sets that WebView up for a
 * page-driven player, and turns JavaScript calls from the page into callbacks on one registered
 * Listener. The bridge object receives the page's calls off the UI thread and posts each to the UI
 * thread. From there a call goes straight to the listener, is parsed as a JSON event and routed to
 * IxmeRio or the listener, or updates local state such as the swipe flag and the aspect ratio. The
 * WebViewClient tracks whether the current load reached a real page. On a main-frame error it
 * remembers the failing url and switches to about:blank, then reloads the remembered url two
 * seconds after the blank page finishes. setupWebView runs from init, so the lazy view and webView
 * are built during construction, and every callback reads listener only when it fires.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.extension.throttleFirst
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

class IxmeRioPlayerWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Stays null until setListener is called; every use goes through a safe call, so any event
     * that arrives before then is dropped.
     */
    private var listener: Listener? = null

    /**
     * Passing this as the root attaches the layout to this ConstraintLayout and returns this view,
     * so findViewById below searches the inflated children.
     */
    private val view: View by lazy {
        inflate(context, R.layout.view_player_webview_ixmerio, this)
    }
    private val webView: WebView by lazy {
        view.findViewById(R.id.webView)
    }

    /**
     * Written by the page through ENABLE_SWIPE_DOWN and DISABLE_SWIPE_DOWN on the UI thread, the
     * same thread that handles touches.
     */
    private var swipeDownEnabled = true
    /**
     * With these defaults, getVideoAspectRatio reports "9:16" until a ratio is parsed
     * successfully.
     */
    private var aspectRatioWidth = 9
    private var aspectRatioHeight = 16
    fun getVideoAspectRatio() = "$aspectRatioWidth:$aspectRatioHeight"

    /**
     * The string must hold exactly two colon-separated parts. "4:3" sets 4 and 3, while "4:3:1"
     * and null change nothing. The two fields are set one at a time, so "16:x" sets the width to
     * 16 and keeps the previous height.
     */
    private fun setVideoAspectRatio(ratioString: String?) {
        ratioString ?: return
        val ratioStringList = ratioString.split(":")
        if (ratioStringList.size != 2) return
        ratioStringList[0].toIntOrNull()?.let { aspectRatioWidth = it } ?: return
        ratioStringList[1].toIntOrNull()?.let { aspectRatioHeight = it } ?: return
    }


    private val gestureDetector by lazy {
        GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float
            ): Boolean {
                // Either event can be null when the detector never saw the starting down event;
                // that gesture is then not claimed.
                if (e1 == null || e2 == null) return false

                // Screen y grows downward, so a positive deltaY is a downward move. For example,
                // e1.y 200 and e2.y 600 with a small x change gives deltaY 400, which passes the
                // 300-pixel distance check.
                val deltaX = e2.x - e1.x
                val deltaY = e2.y - e1.y

                // 스와이프 다운 감지
                if (abs(deltaY) > abs(deltaX) &&
                    deltaY > 300 &&
                    abs(velocityY) > 40 &&
                    swipeDownEnabled
                ) {
                    return false
                }

                return false
            }
        })
    }

    /**
     * Touches arrive here only when no child consumed them. Whatever the detector does not report
     * as handled falls through to the ConstraintLayout's own handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Each of the thirteen members is abstract, so a subclass must implement all of them. Calls
     * made from the bridge reach it on the UI thread.
     */
    abstract class Listener {
        abstract fun onProgressChanged2(progress: Int)
        abstract fun onPageLoaded()
        abstract fun onSystemInit()
        abstract fun onPosterUrlSet(url: String?)
        abstract fun onLiveStreamUrlSet(url: String?)
        abstract fun onPlayVideo()
        abstract fun onPauseVideo()
        abstract fun onClose()
        abstract fun onAspectRatioChanged(ratio: String)
        abstract fun onConfigResult(ratio: Boolean)
        abstract fun onErrorReceived(code: String, message: String?)
        abstract fun onDebugLog(log: String?)
        abstract fun onCampaignKeyChanged(ck: String)
    }

    /**
     * Runs after the property initializers above, so the first access to webView inside
     * setupWebView inflates the layout.
     */
    init {
        setupWebView()
    }

    /**
     * A null url is ignored. Any other url loads through the client below, so the error and retry
     * handling applies to it.
     */
    fun setLandingUrl(landingUrl: String?) {
        webView.loadUrl(landingUrl ?: return)
    }

    /**
     * Each call builds new client objects, so isValid, pendingUrl and pendingJob start over. A job
     * scheduled by an earlier client is not cancelled by the new one. The call also adds the
     * bridge again.
     */
    fun setupWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.apply {
            // The token is appended to the current agent string, so each extra call of
            // setupWebView appends it once more.
            userAgentString = "${webView.settings.userAgentString} ixmerio/1.3.4"
            javaScriptEnabled = true
            defaultTextEncodingName = "UTF-8"
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            // With multiple windows supported, window.open goes to WebChromeClient.onCreateWindow,
            // which is not overridden here, so its default keeps new windows from opening.
            setSupportMultipleWindows(true)
            textZoom = 100
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells WebView not to show its own dialog. The alert is confirmed at
            // once, so the page continues.
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, callback: JsResult?
            ): Boolean {
                callback?.confirm()
                return true
            }

            // Confirm dialogs always resolve as accepted, as in IxmeRioPlayerPreviewWebView.
            override fun onJsConfirm(
                view: WebView?, url: String?, message: String?, callback: JsResult?
            ): Boolean {
                callback?.confirm()
                return true
            }

            // newProgress runs from 0 to 100 and is passed through for every step the WebView
            // reports.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                listener?.onProgressChanged2(newProgress)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Marks the load as unfinished, so that an error before onPageFinished makes
            // handleError blank the page and keep the url for a retry.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isValid = false
            }

            // onPageLoaded fires for blank pages too. Retry trace: an error saves the url and
            // loads about:blank, that page finishes here, and two seconds later the saved url is
            // loaded. When that load finishes on a real url, isValid becomes true and any queued
            // retry is cancelled.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.onPageLoaded()
                if (!url.isNullOrEmpty() && url != "about:blank") {
                    isValid = true
                    pendingJob?.cancel()
                } else {
                    isValid = false

                    // an empty or blank page is retried with the last failed url after a short delay
                    pendingJob?.cancel()
                    // If the view's context is not a LifecycleOwner, no retry is scheduled and
                    // pendingJob becomes null. Otherwise the delayed load is cancelled when that
                    // owner's lifecycle is destroyed.
                    pendingJob = ((context as? LifecycleOwner)?.lifecycleScope)
                        ?.launch {
                            delay(2000)
                            view?.loadUrl(pendingUrl ?: "about:blank")
                        }
                }
            }

            // These three values belong to this client object and are shared between its
            // callbacks, all of which run on the UI thread.
            var pendingJob: Job? = null
            var pendingUrl: String? = null

            var isValid = true
            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // From API 23 the newer callback handles main-frame errors.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handleError(view, errorCode)
                }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only navigation failures count, so a failing image or script leaves the
                    // loaded page and isValid as they are.
                    if (request?.isForMainFrame == true) {
                        handleError(view, error?.errorCode)
                    }
                } else {
                    handleError(view, null)
                }
            }

            // Navigates only while the load is unfinished. When a host lookup fails for a page,
            // view.url is that page, so it becomes pendingUrl and the view switches to
            // about:blank. An error after the page finished is only logged. An empty or blank
            // current url keeps the previous pendingUrl.
            private fun handleError(view: WebView?, errorCode: Int?) {
                @SuppressLint("NewApi") val errorMessage = when (errorCode) {
                    WebViewClient.ERROR_AUTHENTICATION -> "User authentication failed on server"
                    WebViewClient.ERROR_BAD_URL -> "Check entered URL.."
                    WebViewClient.ERROR_CONNECT -> "Failed to connect to the server"
                    WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "Failed to perform SSL handshake"
                    WebViewClient.ERROR_HOST_LOOKUP -> "Server or proxy hostname lookup failed"
                    WebViewClient.ERROR_PROXY_AUTHENTICATION -> "User authentication failed on proxy"
                    WebViewClient.ERROR_REDIRECT_LOOP -> "Too many redirects"
                    WebViewClient.ERROR_TIMEOUT -> "The server is taking too much time to communicate. Try again later."
                    WebViewClient.ERROR_TOO_MANY_REQUESTS -> "Too many requests during this load"
                    WebViewClient.ERROR_UNKNOWN -> "Generic error"
                    else -> null
                }

                if (!isValid) {
                    val currentUrl = view?.url
                    if (!currentUrl.isNullOrEmpty() && currentUrl != "about:blank") {
                        pendingUrl = currentUrl
                    }
                    view?.loadUrl("about:blank")  // it cancels loading url and stops
                }

                // Codes outside this list, and a null code, map to no message, so nothing is
                // logged for them.
                errorMessage?.let {
                    Log.e("IxmeRioPlayerWebView", "WebView error message : $it")
                }
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                view: WebView?, request: WebResourceRequest?
            ): WebResourceResponse? {
                // Runs on a background thread, so the removal is posted to the UI thread. After
                // any plain http request the page loses the bridge until setupWebView adds it
                // again; the removal applies only from the next load, so the http content itself
                // is answered empty.
                request?.url?.let { uri ->
                    if (uri.scheme == "http" && view != null) {
                        view.post {
                            view.removeJavascriptInterface("IxmeRioAppInterface")
                        }
                        return WebResourceResponse("text/plain", "utf-8", null)
                    }
                }

                // Returning the default response, which is null, lets the WebView fetch the
                // resource itself.
                return super.shouldInterceptRequest(view, request)
            }

            // The default of the request-based overload calls this one with the url string, so on
            // newer devices non-http requests also pass through this check.
            @Suppress("DEPRECATION")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                val uri = Uri.parse(url)
                if (uri?.scheme == "http" && view != null) {
                    view.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                    return WebResourceResponse("text/plain", "utf-8", null)
                }

                return super.shouldInterceptRequest(view, url)
            }
        }
        // Only methods marked @JavascriptInterface are exposed to the page under this name, and
        // the object becomes available from the next page load.
        webView.addJavascriptInterface(
            IxmeRioAppInterface(webView),
            "IxmeRioAppInterface"
        )
    }

    /**
     * An inner class, so it reads the outer listener and writes swipeDownEnabled directly. Because
     * page calls arrive off the UI thread, each method posts its work, and posts run in the order
     * they were made.
     */
    inner class IxmeRioAppInterface(val webView: WebView) {

        /**
         * Built when the bridge is created. During init the view is not yet attached, so no tree
         * lifecycle owner is found and the plain lambda is used; the throttled variant applies
         * only if setupWebView runs again after attachment.
         */
        private val chatInputAction: (Unit) -> Unit =
            webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let { scope ->
                throttleFirst(coroutineScope = scope) { _: Unit ->
                    if (listener == null) return@throttleFirst
                }
            } ?: { _: Unit ->
                if (listener == null) Unit
            }

        /**
         * event is JSON with a "name" and a "metadata.type"; jsonString carries the payload. For
         * example, name ON_CONFIG_RECEIVED with type INTERNAL_MESSAGE and payload
         * {"videoAspectRatio":"1:1"} reports "1:1" to the listener without changing the ratio
         * stored by setVideoAspectRatio.
         */
        private fun dispatchIxmerioEvent(event: String?, jsonString: String?) {
            event ?: return

            try {
                val jsonObject = JSONObject(event)
                val eventName = jsonObject.getString("name")
                // get returns Any and the comparisons use equals, so a type that is not one of
                // these strings matches neither branch and the event is dropped. A missing
                // "metadata" throws and is caught below.
                val eventType = jsonObject.getJSONObject("metadata").get("type")
                val isUserImplementsCallback = eventType == "USER_IMPLEMENTS_CALLBACK"
                val isDoNative =
                    eventType == "INTERNAL_MESSAGE" || eventType == "VIDEO_CONTROL"

                if (isUserImplementsCallback) {
                    // passed on to the handler registered by the user
                    when (eventName) {
                        "ON_SUCCESS_CAMPAIGN_JOIN" -> {
                            IxmeRio.setSuccessCampaignJoin(true)
                        }

                        "WILL_REDIRECT_CAMPAIGN" -> {
                            // A null or malformed payload here returns or throws before
                            // IxmeRio.handler is called, so the handler never sees this event.
                            val json = jsonString ?: return
                            val data = JSONObject(json)
                            val ck = if (data.has("ck")) data.getString("ck") else ""
                            if (ck.isNotEmpty()) {
                                IxmeRio.setCampaignKey(ck)
                                listener?.onCampaignKeyChanged(ck)
                            }
                        }
                    }

                    // Runs after the name-specific steps above. A null payload becomes an empty
                    // object, and a payload that does not parse throws before the handler is
                    // called.
                    IxmeRio.handler?.onReceivedCommand(
                        context, eventName, JSONObject(jsonString ?: "{}")
                    )
                } else if (isDoNative) {
                    // handled by the SDK itself
                    when (eventName) {
                        "OPEN_DEEPLINK" -> {
                            if (listener == null) return
                            val json = jsonString ?: return
                            val url = JSONObject(json).getString("scheme")
                            // not handled yet
                            return
                        }

                        "PLAY_SOUND" -> {
                            val json = jsonString ?: return
                            if (listener == null) return
                            val jsonData = JSONObject(json)
                            val id = jsonData.getString("alias")
                            val url = jsonData.getString("url")
                            // not handled yet
                            return
                        }

                        "SET_SOUNDS" -> {
                            if (listener == null) return
                            val json = jsonString ?: return
                            val sounds = JSONObject(json).getJSONArray("sounds")
                            // not handled yet
                            return
                        }

                        "VIBRATE" -> {
                            if (listener == null) return
                            val json = jsonString ?: return
                            val duration = JSONObject(json).getString("type")
                            // not handled yet
                            return
                        }

                        "ON_CONFIG_RECEIVED" -> {
                            // This local copy shadows the property, so the callback below goes to
                            // the listener read at this moment.
                            val listener = listener ?: return
                            val json = jsonString ?: return
                            val aspectRatio = JSONObject(json).getString("videoAspectRatio")
                            listener.onAspectRatioChanged(aspectRatio)
                            return
                        }
                    }
                }
            } catch (e: JSONException) {
                // malformed events are ignored
            }
        }

        /**
         * The page's entry point for JSON events. Parsing and routing happen later on the UI
         * thread, so this call returns to the page at once.
         */
        @JavascriptInterface
        fun onReceiveIxmerioEvent(event: String?, jsonString: String?) {
            webView.post {
                dispatchIxmerioEvent(event, jsonString)
            }
        }

        @JavascriptInterface
        fun SYSTEM_INIT() {
            webView.post {
                listener?.onSystemInit()
            }
        }

        @JavascriptInterface
        fun SET_POSTER_URL(url: String?) {
            webView.post {
                listener?.onPosterUrlSet(url)
            }
        }

        @JavascriptInterface
        fun SET_LIVE_STREAM_URL(url: String?) {
            webView.post {
                listener?.onLiveStreamUrlSet(url)
            }
        }

        @JavascriptInterface
        fun PLAY_VIDEO() {
            webView.post {
                listener?.onPlayVideo()
            }
        }

        @JavascriptInterface
        fun PAUSE_VIDEO() {
            webView.post {
                listener?.onPauseVideo()
            }
        }

        @JavascriptInterface
        fun RELOAD_VIDEO() {
            webView.post { }
        }

        @JavascriptInterface
        fun NAVIGATION(stringUrl: String?) {
            webView.post { }
        }

        @JavascriptInterface
        fun DOWNLOAD_COUPON(couponUrl: String?) {
            webView.post { }
        }

        @JavascriptInterface
        fun CLOSE() {
            webView.post {
                listener?.onClose()
            }
        }

        @JavascriptInterface
        fun ENABLE_SWIPE_DOWN() {
            // Takes effect from the next fling the detector reports.
            webView.post {
                swipeDownEnabled = true
            }
        }

        @JavascriptInterface
        fun DISABLE_SWIPE_DOWN() {
            webView.post {
                swipeDownEnabled = false
            }
        }

        @JavascriptInterface
        fun REPLAY(replayFlag: Int, stopFlag: Int) {
            webView.post { }
        }

        @JavascriptInterface
        fun SET_IS_PLAYING_VIDEO(isPlaying: Boolean) {
            webView.post { }
        }

        /**
         * The only bridge method that returns a value to the page. It runs on the calling bridge
         * thread without posting.
         */
        @JavascriptInterface
        fun GET_SDK_VERSION(): String {
            return "1.3.4"
        }

        @JavascriptInterface
        fun SET_VIDEO_CURRENT_TIME(time: Float) {
            webView.post { }
        }

        @JavascriptInterface
        fun ENTER_PIP() {
            webView.post { }
        }

        @JavascriptInterface
        fun SHOW_CHAT_INPUT() {
            webView.post {
                chatInputAction(Unit)
            }
        }

        @JavascriptInterface
        fun WRITTEN(status: Int) {
            webView.post { }
        }

        /**
         * The three chat keys are required; if one is missing, onConfigResult(false) fires before
         * any ratio is reported. Example: a payload with those keys, "videoAspectRatio":"1:1",
         * "isReplay":false and "campaignInfo":{} gives onAspectRatioChanged("1:1") and then
         * onConfigResult(true).
         */
        @JavascriptInterface
        fun SET_CONF(payload: String) {
            webView.post {
                try {
                    val jsonObject = JSONObject(payload)
                    val placeholderText = jsonObject.getString("chatInputPlaceholderText")
                    val chatInputSendText = jsonObject.getString("chatInputSendText")
                    val chatInputMaxLength = jsonObject.getInt("chatInputMaxLength")
                    val hasVideoAspectRatio = jsonObject.has("videoAspectRatio")
                    if (hasVideoAspectRatio) {
                        val videoAspectRatio = jsonObject.getString("videoAspectRatio")
                        setVideoAspectRatio(videoAspectRatio)
                        // Reports the stored values after parsing, so an unparsable string such as
                        // "abc" reports the previous ratio, for instance "9:16".
                        listener?.onAspectRatioChanged(getVideoAspectRatio())
                    } else {
                        // Reports the default without touching the stored fields, so
                        // getVideoAspectRatio keeps any earlier ratio.
                        listener?.onAspectRatioChanged("9:16")
                    }

                    // With no listener the rest is skipped and neither result callback fires. If
                    // isReplay or campaignInfo is missing, the result is false even though a ratio
                    // was already reported.
                    val listener = listener ?: return@post
                    val isReplay = jsonObject.getBoolean("isReplay")

                    val campaignInfo = jsonObject.getJSONObject("campaignInfo")

                } catch (e: JSONException) {
                    listener?.onConfigResult(false)
                    return@post
                }

                listener?.onConfigResult(true)
            }

        }

        @JavascriptInterface
        fun CLICK_SHARE_BTN(shareUrl: String) {
            webView.post { }
        }

        @JavascriptInterface
        fun CUSTOM_ACTION(json: String) {
            webView.post { }
        }

        @JavascriptInterface
        fun ON_CAMPAIGN_STATUS_CHANGED(status: String) {
            webView.post { }
        }

        @JavascriptInterface
        fun ERROR(code: String, message: String) {
            // Both strings are passed on unchanged. The page decides the codes and messages.
            webView.post {
                listener?.onErrorReceived(code, message)
            }
        }

        @JavascriptInterface
        fun SHOW_NATIVE_DEBUG() {
            webView.post { }
        }

        @JavascriptInterface
        fun DEBUG_LOG(log: String) {
            // Forwarded as it is; the listener decides whether and where to log it.
            webView.post {
                listener?.onDebugLog(log)
            }
        }

        @JavascriptInterface
        fun SET_USER_NAME(payload: String) {
            webView.post { }
        }
        
        @JavascriptInterface
        fun SET_VIDEO_MUTE(status: Boolean) {
            webView.post { }
        }
    }

    companion object
}
