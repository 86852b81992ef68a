/*
 * Embeds a web-based short-form video player in a layout and bridges it to native code.
 * Construction inflates the layout and configures the WebView once, installing JavaScript dialog
 * handlers, a client that drops the app interface for plain http requests, and the app bridge when
 * hosted in an Activity. Native events flow one way into the page through sendMessageForWebPlayer,
 * which turns a message name and a JSON body into a JavaScript call. The isInitialized and
 * isActive flags are public and are reset by every loadUrl.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout

import cloud.ixmerio.sdk.shorts.R
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import org.json.JSONObject
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient

class IxmeRioShortformWebView @JvmOverloads constructor(
    context: Context,
    attr:AttributeSet? = null,
    defStyle:Int = 0
) : ConstraintLayout(context,attr,defStyle), IxmeRioShortformMessageListener {

    /**
     * View.inflate with a non-null root attaches the layout to this view and returns that root, so
     * this holds the layout itself.
     */
    private val view by lazy {
        inflate(context, R.layout.view_short_form_webview_ixmerio,this@IxmeRioShortformWebView)
    }
    /**
     * The first access, made from init through setupWebView, triggers the inflation above, so the
     * WebView exists as soon as construction finishes.
     */
    private val webView by lazy {

        view.findViewById<WebView>(R.id.viewShortsIxmeRioWebView)
    }

    /**
     * Both flags are only reset in this class, by loadUrl; callers set them to true.
     */
    internal val bridgeInterface by lazy { IxmeRioShortformBridgeInterface(webView, this) }

    var isInitialized: Boolean = false
    var isActive: Boolean = false

    /**
     * The player starts at a 9:16 ratio until setVideoAspectRatio parses another one.
     */
    private var videoNumerator = 9
    private var videoDenominator = 16

    init {
        setupWebView()
    }

    private fun setupWebView() {
        webView.webChromeClient = object : WebChromeClient() {
                // Returning true tells the WebView that the client handled the alert, so no native
                // dialog is shown; onJsConfirm does the same for confirms.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.confirm()
                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.cancel()
                    return true
                }
        }
        // Detach the app bridge when a plain http resource is requested
        webView.webViewClient = object: IxmeRioWebViewClient() {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // This callback runs on a background thread, so the removal is posted to the
                // WebView's own thread.
                if(request?.url?.scheme == "http") {
                    view?.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                }
                return super.shouldInterceptRequest(view,request)
            }
            // Older String-based overload, applying the same http check to the parsed URL.
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                if(Uri.parse(url)?.scheme == "http") {
                    view?.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        // The page's events reach this view's own bridge (the 020 IxmeRioShortformBridgeInterface,
        // whose LiveData the adapter's holders observe); connectBridgeInterface is the host-WebView
        // form.
        webView.addJavascriptInterface(bridgeInterface, "IxmeRioBridgeInterface")
        (context as? Activity)?.let {
            bridgeInterface.observe(it)
        }
    }

    /**
     * For "4:5" the fields become 4 and 5. For "4:x" the numerator becomes 4, the denominator
     * keeps its old value, and nothing is logged; null or colon-free input leaves both fields
     * unchanged.
     */
    private fun setVideoAspectRatio(aspectRatio: String?) {
        aspectRatio ?: return
        val ratio = aspectRatio.split(":")
        if (ratio.size != 2) return
        videoNumerator = ratio[0].toIntOrNull() ?: return
        videoDenominator = ratio[1].toIntOrNull() ?: return
        debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
    }

    private fun sendMessageForWebPlayer(
        message: IxmeRioShortformPlayerSendingMessage,
        body: IxmeRioShortformBaseMessage
    ) {
        // Optional chaining turns the call into a no-op when the page has not defined the manager
        // yet, and the null callback discards any result. The body is inserted as a JSON literal,
        // not a quoted string.
        webView.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('${message.name}', ${body.toJson()})", null)
    }

    /**
     * Resetting the flags first makes a new page start inactive and uninitialized.
     */
    fun loadUrl(url: String) {
        isInitialized = false
        isActive = false
        webView.loadUrl(url)
    }

    /**
     * Blanks the content but keeps the flags and the last aspect ratio.
     */
    fun clearView() {
        webView.loadUrl("about:blank")
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /**
     * GONE also removes the view from layout, unlike INVISIBLE.
     */
    fun hide() {
        visibility = View.GONE
    }

    /**
     * Returns "9:16" until a ratio has been parsed.
     */
    fun getVideoAspectRatio(): String {
        return "$videoNumerator:$videoDenominator"
    }

    /**
     * Each method from here on wraps its argument in a payload object and forwards it under a
     * fixed message name; none of them reads or changes the view's state.
     */
    internal fun onVideoDurationChanged(data: IxmeRioShortformMessageOnVideoDurationChanged) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_VIDEO_DURATION_CHANGED,data)
    }
    internal fun onVideoTimeUpdated(data: IxmeRioShortformMessageOnVideoTimeUpdated) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_VIDEO_TIME_UPDATED,data)
    }
    internal fun onVideoMuted(data: IxmeRioShortformMessageOnVideoMuted) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_VIDEO_MUTED,data)
    }
    internal fun onVideoPaused(data: IxmeRioShortformMessageOnVideoPaused) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_VIDEO_PAUSED,data)
    }
    internal fun onCommentNativeInputShown(isReplyButtonClicked:Boolean) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_COMMENT_NATIVE_INPUT_SHOWN,IxmeRioShortformMessageOnCommentNativeInputShown(isReplyButtonClicked))
    }
    /**
     * shortsId may be null and is passed through unchanged.
     */
    internal fun onShortsDetailPageActive(shortsList: List<IxmeRioShortformData>?, previousSrn: String?, shortsId:String?,shortsIndex:Int) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_SHORTFORM_DETAIL_PAGE_ACTIVE,IxmeRioShortformMessageOnShortformDetailPageActive(shortsList,previousSrn,shortsId,shortsIndex))
    }
    internal fun onShortsDetailPageInactive(shortsId:String?,shortsIndex:Int) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_SHORTFORM_DETAIL_PAGE_INACTIVE,IxmeRioShortformMessageOnShortformDetailPageInactive(shortsId,shortsIndex))
    }
    internal fun sendShortsCommentInputValue(text:String) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.SEND_SHORTFORM_COMMENT_INPUT_VALUE,IxmeRioShortformMessageWriteShortformComment(text))
    }
    internal fun setCommentListMarginBottom(commentListMarginBottom:Int) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.SET_COMMENT_LIST_MARGIN_BOTTOM,IxmeRioShortformMessageSetChatListMarginBottom(commentListMarginBottom))
    }
    internal fun setCommentInputHeight(commentInputHeight:Int) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.SET_COMMENT_INPUT_HEIGHT,IxmeRioShortformMessageSetChatListMarginBottom(commentInputHeight))
    }
    /**
     * Sends the back-press event with an empty payload.
     */
    internal fun onClickSystemBackButton() {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_CLICK_SYSTEM_BACK_BUTTON,IxmeRioShortformEmptyMessage())
    }
    internal fun sendClientVersion(appVersion:String,sdkVersion:String) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION,IxmeRioShortformMessageSendClientVersion(appVersion, sdkVersion))
    }

    internal fun onVideoLooped(data: IxmeRioShortformMessageOnVideoLooped) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_VIDEO_LOOPED,data)
    }

    internal fun onChangedSessionInfo(ixmerioSessionId: String?) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_CHANGED_SESSION_INFO,IxmeRioShortformMessageOnChangedSessionInfo(ixmerioSessionId))
    }

    /**
     * Hands the page the whole detail payload (the same JSON the detail URL carries) for one
     * shortform, after the page reported itself initialized.
     */
    internal fun setShortsSingleDetailView(payload: JSONObject) {
        webView.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('${IxmeRioShortformPlayerSendingMessage.SET_SHORTFORM_SINGLE_DETAIL_VIEW.name}', $payload)", null)
    }

    /**
     * The caller's own payload for the shortform (from its id list), if any.
     */
    internal fun setCustomShortform(payload: Map<String, Any>?) {
        payload ?: return
        webView.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('${IxmeRioShortformPlayerSendingMessage.SET_CUSTOM_SHORTFORM.name}', ${JSONObject(payload)})", null)
    }

    /**
     * The page's mute control follows the player's mute state.
     */
    internal fun setMuted(isMuted: Boolean) {
        sendMessageForWebPlayer(IxmeRioShortformPlayerSendingMessage.ON_VIDEO_MUTED,IxmeRioShortformMessageOnVideoMuted(null,null,isMuted))
    }

    internal fun onBackPressed() {
        onClickSystemBackButton()
    }
}
