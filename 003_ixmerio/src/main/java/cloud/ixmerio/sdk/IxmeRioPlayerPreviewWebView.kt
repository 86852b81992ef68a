/*
 * Wraps a WebView, inflated from a layout into this ConstraintLayout, that shows a preview page
 * and relays what the page does to one Listener. Loading progress, JavaScript dialogs and
 * page-finished events come from the chrome and view clients. Page commands arrive through a
 * bridge object registered as IxmeRioAppInterface, which forwards most calls, keeps the swipe flag
 * and aspect ratio in this view, and writes campaign state to the global IxmeRio object. Touches
 * go through a gesture detector whose listener reads the swipe flag. Every relay uses a safe call,
 * so events that arrive before setListener are dropped, and nothing loads until setLandingUrl.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat

import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class IxmeRioPlayerPreviewWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Receiver for everything the page reports; the abstract members must be implemented, while
     * the open ones do nothing unless overridden.
     */
    abstract class Listener {
        abstract fun onWebViewLoadingProgressChanged(progress: Int)

        // Unless overridden, dialogs are accepted at once so the page's script goes on.
        open fun onJsAlert(message: String?, onConfirm: (() -> Unit)? = null) { onConfirm?.invoke() }
        open fun onJsConfirm(
            message: String?,
            onConfirm: (() -> Unit)? = null,
            onCancel: (() -> Unit)? = null
        ) { onConfirm?.invoke() }

        abstract fun onWebViewPageFinished()
        abstract fun videoInitialized()
        abstract fun onPosterImage(data: String?)
        abstract fun setLiveStreamUrl(vodUrl: String?)
        abstract fun playVideoByWeb()
        abstract fun pause()
        abstract fun close()
        abstract fun onAspectRatio(aspectRatio: String)
        abstract fun completeConfiguration(success: Boolean)
        open fun reloadVideo() {}
        open fun navigation(webLink: String?) {}
        open fun downloadCoupon(couponId: String?) {}

        open fun setSwipeDown(isOn: Boolean) {}
        open fun setReplayVideoSize(width: Int, height: Int) {}
        open fun setIsPlayingVideo(isPlaying: Boolean) {}
        open fun seekTo(seekTime: Float) {}
        open fun onPIPClicked() {}

        open fun onChatClicked() {}
        open fun written(count: Int) {}
        open fun onShareClicked(url: String?) {}
        open fun customAction(arg: String?) {}
        open fun onCampaignStatusChanged(status: String?) {}
        abstract fun error(errorMessage: String, url: String?)
        open fun showNativeDebug() {}
        open fun setUserName(userId: String?) {}
        open fun setVideoMute(mute: Boolean) {}
        open fun setMode(isReplay: Boolean) {}
        open fun setChatInputInfo(chatInputPlaceholderText: String?, chatInputSendText: String?, chatInputMaxLength: Int) {}
        open fun onCampaignInfo(campaignInfo: JSONObject?) {}
        open fun setSounds(sounds: JSONArray) {}
        open fun onVibrate(type: String) {}
        open fun playSound(alias: String, url: String) {}
        open fun openDeeplink(scheme: String) {}
        open fun willRedirectCampaign(campaignKey: String) {}

        open fun debugLog(msg: String?) {}
    }

    /**
     * With this layout as root, inflate attaches the layout's views here and returns this layout,
     * so findViewById below searches those children; first touched during init through webView.
     */
    private val view: View by lazy {
        inflate(context, R.layout.view_player_webview_ixmerio, this)
    }

    private val webView: WebView by lazy {
        view.findViewById(R.id.webView)
    }

    /**
     * Built on the first touch event, with a listener that reads isSwipeDown and listener back
     * from this view.
     */
    private val gestureDetector: GestureDetectorCompat by lazy {
        GestureDetectorCompat(
            context,
            PreviewSwipeGestureListener(this)
        )
    }

    /**
     * Read only through safe calls, here and in PreviewSwipeGestureListener, so a null listener
     * silently drops every event.
     */
    internal var listener: Listener? = null

    /**
     * Written by the page through setSwipeDown and read by the fling handler; true until the page
     * turns it off.
     */
    internal var isSwipeDown = true

    /**
     * This runs before the aspect ratio fields below are assigned; only later bridge callbacks
     * read those fields.
     */
    init {
        setupWebView()
    }

    /**
     * Together these default to "9:16" and change only as a pair through setVideoAspectRatio.
     */
    private var videoNumerator: Int = 9
    private var videoDenominator: Int = 16

    /**
     * Expects "numerator:denominator". For "4:3" both parts parse, and the stored ratio becomes 4
     * and 3. For "16:x", "1:2:3" or null the method returns before any field changes. The
     * denominator is written only after the numerator has parsed, so the two fields never end up
     * from different inputs. Zero is accepted as either part.
     */
    private fun setVideoAspectRatio(aspect: String?) {
        if (aspect == null) return
        val components: List<String> = aspect.split(":")
        if (components.size == 2) {
            val numerator = components[0].toIntOrNull() ?: return
            videoDenominator = components[1].toIntOrNull() ?: return
            videoNumerator = numerator
            debug("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
        }
    }

    /**
     * Rebuilds the string from the stored parts, so it reports "9:16" until a valid ratio has been
     * set.
     */
    fun getVideoAspectRatio(): String {
        return "$videoNumerator:$videoDenominator"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The detector sees every touch first; when it reports nothing handled, the
        // ConstraintLayout's own handling runs.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    private fun setupWebView() {
        webView.webChromeClient = object : WebChromeClient() {

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Returning true below tells WebView the app shows the dialog, and the page's
                // script stays blocked until result is confirmed, here through the Listener's
                // callback.
                listener?.onJsAlert(message, {
                    result?.confirm()
                })
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // onConfirm makes the page's confirm() return true and onCancel makes it return
                // false.
                listener?.onJsConfirm(message, {
                    result?.confirm()
                }, {
                    result?.cancel()
                })

                return true
            }

            override fun onProgressChanged(webView: WebView?, progress: Int) {
                super.onProgressChanged(webView, progress)
                // WebView reports progress from 0 to 100 as the page loads.
                listener?.onWebViewLoadingProgressChanged(progress = progress)
            }
        }

        webView.webViewClient = object : IxmeRioWebViewClient(webView.context) {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // WebView calls this off the UI thread for every resource, not only for top-level
                // pages.
                val url = request?.url

                // Plain http pages must not reach the app interface
                if (url?.scheme == "http") {
                    // The removal is posted to the view's thread because WebView methods must not
                    // be called from this one; the page sees it only after it next loads.
                    view?.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                    // A response with no data stream stops the http request from going to the
                    // network; the page gets an empty body. https and any other scheme fall
                    // through to the parent client.
                    return WebResourceResponse("text/plain", "utf-8", null)
                }

                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?
            ): WebResourceResponse? {
                // Same http check for the older, string-based overload of this callback.
                val uri = Uri.parse(url)
                if (uri?.scheme == "http") {
                    view?.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                    return WebResourceResponse("text/plain", "utf-8", null)
                }

                return super.shouldInterceptRequest(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                listener?.onWebViewPageFinished()
            }
        }

        // Registered before any page loads; page script reaches the object below through the name
        // IxmeRioAppInterface.
        webView.addJavascriptInterface(
            IxmeRioAppInterface(webView,
                object : IxmeRioAppInterfaceListener {
                    override val libraryVersionName: String
                        get() = "1.4.3"

                    // Each read of this property yields a new lambda that sends the page's log
                    // lines to debug.
                    override val webLogCallback: (String) -> Unit
                        get() = { log -> debug(log) }

                    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
                        // Goes to the global IxmeRio handler, not to this view's listener, so
                        // commands still arrive when no Listener is set.
                        IxmeRio.handler?.onReceivedCommand(context, command, data)
                    }

                    override fun onSuccessCampaignJoin() {
                        IxmeRio.isSuccessCampaignJoin = true
                    }

                    override fun willRedirectCampaign(ck: String) {
                        // An empty key is ignored; otherwise the global campaign key is updated
                        // before the listener hears of it.
                        if (ck.isNotEmpty()) {
                            IxmeRio.setCampaignKey(ck)
                            listener?.willRedirectCampaign(ck)
                        }
                    }

                    override fun showNativeDebug() {
                    }

                    override fun onConfigReceived(videoAspectRatio: String) {
                        // Passes the string through as is, without parsing it or changing the
                        // stored ratio that getVideoAspectRatio reports.
                        listener?.onAspectRatio(videoAspectRatio)
                    }

                    override fun vibrate(type: String) {
                        listener?.onVibrate(type)
                    }

                    override fun setSounds(context: Context, sounds: JSONArray) {
                        listener?.setSounds(sounds)
                    }

                    override fun playSound(alias: String, url: String) {
                        listener?.playSound(alias, url)
                    }

                    override fun stopSound(alias: String) {
                    }

                    override fun openDeeplink(scheme: Uri) {
                        listener?.openDeeplink(scheme.toString())
                    }

                    override fun setVideoPosition(left: Int, top: Int, right: Int, bottom: Int, animated: Boolean) {
                    }

                    override fun setScreenOrientation(orientation: String) {
                    }

                    override fun onChangedVideoExpanded(isExpanded: Boolean) {
                    }

                    override fun videoInitialized() {
                        listener?.videoInitialized()
                    }

                    override fun posterImageDownload(data: String?) {
                        listener?.onPosterImage(data)
                    }

                    override fun setLiveStreamUrl(vodUrl: String?) {
                        listener?.setLiveStreamUrl(vodUrl)
                    }

                    override fun playVideoByWeb() {
                        listener?.playVideoByWeb()
                    }

                    override fun pause() {
                        listener?.pause()
                    }

                    override fun reloadVideo() {
                        listener?.reloadVideo()
                    }

                    override fun navigation(webLink: String?) {
                        listener?.navigation(webLink)
                    }

                    override fun downloadCoupon(couponId: String?) {
                        listener?.downloadCoupon(couponId)
                    }

                    override fun close() {
                        listener?.close()
                    }

                    override fun setSwipeDown(isOn: Boolean) {
                        // Stored first so that the next fling already sees the new value.
                        isSwipeDown = isOn
                        listener?.setSwipeDown(isOn)
                    }

                    override fun setReplayVideoSize(width: Int, height: Int) {
                        listener?.setReplayVideoSize(width, height)
                    }

                    override fun setIsPlayingVideo(isPlaying: Boolean) {
                    }

                    override fun seekTo(seekTime: Float) {
                        listener?.seekTo(seekTime)
                    }

                    override fun onPIPClicked() {
                        listener?.onPIPClicked()
                    }

                    override fun onChatClicked() {
                        listener?.onChatClicked()
                    }

                    override fun written(count: Int) {
                        listener?.written(count)
                    }

                    override fun setConfiguration(payload: String) {
                        // Posting moves the parsing and every listener call onto the UI thread.
                        webView.post {
                            try {
                                // Required keys: chatInputPlaceholderText, chatInputSendText,
                                // chatInputMaxLength, isReplay and campaignInfo; videoAspectRatio
                                // is optional. A missing or mistyped required key throws and jumps
                                // to the catch below, but calls made before that point stay made,
                                // so the chat info may already be set when isReplay is missing.
                                val jsonArg = JSONObject(payload)
                                jsonArg.getString("chatInputPlaceholderText").let { chatInputPlaceholderText ->
                                    jsonArg.getString("chatInputSendText").let { chatInputSendText ->
                                        jsonArg.getInt("chatInputMaxLength").let { chatInputMaxLength ->
                                            if (jsonArg.has("videoAspectRatio")) {
                                                setVideoAspectRatio(jsonArg.getString("videoAspectRatio"))
                                                if (listener != null) {
                                                    listener?.onAspectRatio(getVideoAspectRatio())
                                                }
                                            } else {
                                                // Without the key the default is reported, but the
                                                // stored fields are left untouched.
                                                listener?.onAspectRatio("9:16")
                                            }
                                            listener?.setChatInputInfo(
                                                chatInputPlaceholderText,
                                                chatInputSendText,
                                                chatInputMaxLength
                                            )
                                        }
                                    }
                                }
                                // Example: {"chatInputPlaceholderText":"Say
                                // hi","chatInputSendText":"Send","chatInputMaxLength":100,"isReplay":true,"campaignInfo":{}}
                                // reports "9:16", sets chat info to ("Say hi","Send",100), then
                                // setMode(true), onCampaignInfo({}) and
                                // completeConfiguration(true).
                                listener?.setMode(jsonArg.getBoolean("isReplay"))
                                listener?.onCampaignInfo(jsonArg.getJSONObject("campaignInfo"))
                            } catch (e: JSONException) {
                                // After the exception goes to the error helper, the listener hears
                                // of the failure, and return@post skips the success call below.
                                error(e); listener?.completeConfiguration(success = false); return@post
                            }
                            listener?.completeConfiguration(success = true)
                        }
                    }

                    override fun onShareClicked(shareUrl: String) {
                        listener?.onShareClicked(shareUrl)
                    }

                    override fun customAction(json: String) {
                        listener?.customAction(json)
                    }

                    override fun onCampaignStatusChanged(status: String) {
                        listener?.onCampaignStatusChanged(status)
                    }

                    override fun error(error: String, message: String) {
                        listener?.error(error, message)
                    }

                    override fun setUserName(payload: String) {
                        listener?.setUserName(payload)
                    }

                    override fun setVideoMute(mute: Boolean) {
                        listener?.setVideoMute(mute)
                    }

                    override fun setPlaybackSpeed(speed: Float) {
                    }
                }), "IxmeRioAppInterface"
        )
    }

    /**
     * A null URL is ignored; the page, and with it the bridge, only starts working after this
     * call.
     */
    fun setLandingUrl(landingUrl: String?) {
        landingUrl?.let {
            webView.loadUrl(it)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        // GONE takes the view out of layout entirely, rather than just hiding it.
        visibility = View.GONE
    }
}
