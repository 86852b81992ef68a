/*
 * Hosts a WebView-based player page inside a ConstraintLayout and relays the page's JavaScript
 * calls to a host-supplied Listener and to the global IxmeRio handler. Construction inflates the
 * layout, wires the chrome client, page client and the "IxmeRioAppInterface" bridge, and sets a
 * default 9:16 aspect ratio. Page messages arrive through the bridge object and most are forwarded
 * one-to-one to the listener. setConfiguration is the heavy path: it parses a JSON payload into
 * campaign, brand and config objects and ends with completeConfiguration. Touch flings feed a
 * gesture detector that can trigger picture-in-picture while swipe-down is enabled.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

class IxmeRioPlayerPreviewWebView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    /**
     * Callback surface for the host. Abstract members must be implemented; open members default to
     * no-op, so a host only overrides the optional events it cares about. All calls are null-safe
     * on the view side, so nothing here fires after destroy clears the listener.
     */
    abstract class Listener {
        abstract fun onWebViewLoadingProgressChanged(progress: Int)
        abstract fun onWebViewPageFinished()
        abstract fun videoInitialized()
        abstract fun onPosterImage(url: String?)
        abstract fun setLiveStreamUrl(url: String?)
        abstract fun isPlaying(): Boolean
        abstract fun isMuted(): Boolean
        abstract fun playVideoByWeb()
        abstract fun play()
        abstract fun pause()
        abstract fun close()
        abstract fun onCampaign(campaign: IxmeRioPlayerCampaign?)
        abstract fun onBrand(brand: IxmeRioPlayerBrand?)
        abstract fun onAspectRatio(ratio: String)
        abstract fun onCampaignMetaData(data: IxmeRioPlayerCampaignConfig)
        abstract fun completeConfiguration(isSuccess: Boolean)
        abstract fun error(error: IxmeRioCommonError)
        open fun reloadVideo() {}
        open fun navigation(url:String?) {}
        open fun downloadCoupon(id:String?) {}
        open fun setSwipeDown(isEnabled: Boolean) { }
        open fun setIsPlayingVideo(isPlayingVideo: Boolean) { }
        open fun seekTo(value: Float) { }
        open fun onPIPClicked(){ }
        open fun onChatClicked() { }
        open fun written(result: Int) { }
        open fun customAction(obj: JSONObject) {}
        open fun onClickShareButton(data: IxmeRioPlayerShareData) {}
        open fun onCampaignStatusChanged(status: String?) {}
        open fun setUserName(payload: String?) {}
        open fun setVideoMute(isMuted: Boolean) {}
        open fun setMode(isReplay: Boolean) {}
        open fun onCampaignInfo(jsonObject: JSONObject?) {}
        open fun onVibrate(type: String) {}
        open fun playSound(alias: String, url: String) {}
        open fun openDeeplink(scheme: String) {}
        open fun willRedirectCampaign(campaignKey: String) {}
        open fun onChangedActivityType(activityType: String) {}
    }
    /**
     * Read on every bridge callback; when it is null, events are dropped and isPlaying and isMuted
     * answer false.
     */
    internal var listener: Listener? = null
    /**
     * Built on first touch event, not at construction.
     */
    private val gestureDetector: GestureDetectorCompat by lazy {
         GestureDetectorCompat(context,object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Without a start event no trajectory can be measured, so the fling is ignored.
                var e1 = e1 ?: return false
                // A fast, mostly vertical downward swipe acts as the PIP button
                var isVerticalTrajectory =
                    abs(e2.y - e1.y) > abs(e2.x - e1.x) && (e2.y - e1.y) > 300 && abs(velocityY) > 40
                if (isVerticalTrajectory) {
                    // isSwipeDown is toggled by the page through the bridge's setSwipeDown, so the
                    // page can switch this gesture off.
                    if (isSwipeDown)
                        listener?.onPIPClicked()
                    return false
                } else {
                    return false
                }
            }
        })
    }

    /**
     * Inflating with this layout as root attaches the layout's content to it; the returned view is
     * this layout, and findViewById then searches its children.
     */
    private val view: View by lazy { inflate(context, R.layout.view_player_webview_ixmerio, this) }
    /**
     * Resolved lazily; the first access happens inside setupWebView during init, which also forces
     * the inflation above.
     */
    internal val webView: IxmeRioBaseWebView by lazy { view.findViewById(R.id.webView)}
    private var videoNumerator =0
    private var videoDenominator =0
    internal var isSwipeDown : Boolean = false

    /**
     * Runs after the property initializers above, so the zero ratio fields are overwritten here
     * with the 9:16 default that matches the fallback string used in setConfiguration.
     */
    init {
        isSwipeDown = true
        setupWebView()
        videoNumerator = 9
        videoDenominator = 16
    }

    private fun setupWebView() {
         webView.apply {
            webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // Alerts are confirmed at once and true is returned, so no dialog appears and
                    // page script continues immediately.
                    result?.confirm(); return true;
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // Confirming means a page-side confirm() call resolves as accepted without
                    // user input.
                    result?.confirm(); return true;
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Progress runs from 0 to 100 and is forwarded on every change.
                    listener?.onWebViewLoadingProgressChanged(newProgress)
                }
            }
            webViewClient = object : IxmeRioWebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Fires after the base client's own handling, so the listener sees the page as
                    // finished only after IxmeRioWebViewClient has run.
                    listener?.onWebViewPageFinished()
                }
            }

            // The bridge is exposed to page script under the name given at the end of this call;
            // destroy removes it by the same name, so both strings must stay equal.
            addJavascriptInterface(IxmeRioAppInterface(webView,
                object : IxmeRioAppInterfaceListener {
                    override fun getLibraryVersionName(): String {
                        return "1.8.4"
                    }

                    override fun getWebLogCallback(): (String) -> Unit {
                        // Messages logged by the page go to the SDK debug log.
                        return { message -> debugIxmeRioLog(message) }
                    }

                    override fun onReceivedCommand(
                        context: Context,
                        command: String,
                        data: JSONObject
                    ) {
                        when (command) {
                            "EVENT_LOG" -> IxmeRioLog.Data.fromJSONObject(data)?.let { log -> IxmeRio.handler?.log(log); IxmeRio.handler?.onEvent(context, log) }
                        }
                        // Every command, EVENT_LOG included, is also handed to the global handler
                        // in raw form.
                        IxmeRio.handler?.onReceivedCommand(context, command, data)
                    }

                    override fun onSuccessCampaignJoin() {
                        // Records the join globally on IxmeRio rather than through the listener.
                        IxmeRio.setSuccessCampaignJoin(true)
                    }

                    override fun willRedirectCampaign(ck: String) {
                        // An empty key is ignored; otherwise the key is stored globally before the
                        // listener is told, so the listener can read the new key.
                        if(ck.isNotEmpty()) {
                            IxmeRio.setCampaignKey(ck)
                            listener?.willRedirectCampaign(ck)
                        }
                    }

                    override fun onConfigReceived(videoAspectRatio: String) {
                        // The ratio string is passed through unparsed and does not update the
                        // stored numerator and denominator, unlike the path in setConfiguration.
                        listener?.onAspectRatio(videoAspectRatio)
                    }

                    override fun vibrate(type: String) {
                        listener?.onVibrate(type)
                    }

                    override fun playSound(alias: String, url: String) {
                        listener?.playSound(alias,url)
                    }

                    override fun stopSound(alias: String) {
                    }

                    override fun openDeeplink(scheme: Uri) {
                        listener?.openDeeplink(scheme.toString())
                    }

                    override fun setVideoPosition(
                        x: Int,
                        y: Int,
                        width: Int,
                        height: Int,
                        centerCrop: Boolean,
                    ) {
                    }

                    override fun setScreenOrientation(orientation: String) {
                    }

                    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
                    }

                    override fun videoInitialized() {
                        listener?.videoInitialized()
                    }

                    override fun posterImageDownload(url: String?) {
                        listener?.onPosterImage(url)
                    }

                    override fun setLiveStreamUrl(url: String?) {
                        listener?.setLiveStreamUrl(url)
                    }

                    override fun isPlaying(): Boolean {
                        // With no listener attached the page is told playback is stopped.
                        return listener?.isPlaying() ?: false
                    }

                    override fun isMuted(): Boolean {
                        return listener?.isMuted() ?: false
                    }

                    override fun playVideoByWeb() {
                        listener?.playVideoByWeb()
                    }

                    override fun play() {
                        listener?.play()
                    }

                    override fun pause() {
                        listener?.pause()
                    }

                    override fun reloadVideo() {
                        listener?.reloadVideo()
                    }

                    override fun navigation(url: String?) {
                        listener?.navigation(url)
                    }

                    override fun downloadCoupon(id: String?) {
                        listener?.downloadCoupon(id)
                    }

                    override fun close() {
                        listener?.close()
                    }

                    override fun setSwipeDown(isEnabled: Boolean) {
                        // Updates the flag that onFling reads before notifying the host, so
                        // gesture behaviour changes even when no listener is set.
                        this@IxmeRioPlayerPreviewWebView.isSwipeDown = isEnabled
                        listener?.setSwipeDown(isEnabled)
                    }

                    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {

                    }

                    override fun seekTo(value: Float) {
                        listener?.seekTo(value)
                    }

                    override fun onPIPClicked() {
                        listener?.onPIPClicked()
                    }

                    override fun onChatClicked() {
                        listener?.onChatClicked()
                    }

                    override fun written(result: Int) {
                        listener?.written(result)
                    }

                    override fun setConfiguration(payload: String) {
                        // JavaScript bridge methods run on a background thread, so the parsing and
                        // all listener calls are posted to the WebView's UI thread.
                        webView.post {
                            try {
                                // Invalid JSON throws JSONException here, which skips every step
                                // below and reports completeConfiguration(false).
                                val json = JSONObject(payload)

                                // A payload that does not map to IxmeRioPlayerCampaignInternal
                                // gives null instead of failing, and the later steps fall back to
                                // their defaults.
                                val campaignInternal = try {
                                    GsonBuilder().serializeNulls().create().fromJson<IxmeRioPlayerCampaignInternal?>(
                                        json.toString(),
                                        object : TypeToken<IxmeRioPlayerCampaignInternal?>() {}.type
                                    )
                                } catch (e: Exception) {
                                    null
                                }

                                // Steps in this block run only when the payload carries config
                                // JSON. The same JSON is parsed three times into three types; the
                                // campaign and brand are always delivered, even as null, while
                                // metadata is delivered only when parsing succeeds.
                                campaignInternal?.configJson?.let { configJson ->
                                    val campaign = try {
                                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioPlayerCampaign?>(
                                            JSONObject(configJson).toString(),
                                            object : TypeToken<IxmeRioPlayerCampaign?>() {}.type
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }
                                    listener?.onCampaign(campaign)

                                    val brand = try {
                                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioPlayerBrand?>(
                                            JSONObject(configJson).toString(),
                                            object : TypeToken<IxmeRioPlayerBrand?>() {}.type
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }
                                    listener?.onBrand(brand)

                                    try {
                                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioPlayerCampaignConfig?>(
                                            JSONObject(configJson).toString(),
                                            object : TypeToken<IxmeRioPlayerCampaignConfig?>() {}.type
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }?.let {
                                        listener?.onCampaignMetaData(it)
                                    }
                                }

                                // A ratio such as "4:5" is stored and echoed back as "4:5". A
                                // malformed value such as "4-5" leaves the stored ratio unchanged,
                                // and the previous value is echoed back. An absent ratio sends the
                                // literal "9:16" without touching the stored fields.
                                campaignInternal?.videoAspectRatio?.let {
                                    setVideoAspectRatio(it)
                                    listener?.onAspectRatio(getVideoAspectRatio())
                                } ?: run {
                                    listener?.onAspectRatio("9:16")
                                }

                                // Missing or unparsed internal data means live mode, not replay.
                                listener?.setMode(campaignInternal?.isReplay ?: false)
                                // Without campaign info the listener still gets an empty object,
                                // never null.
                                listener?.onCampaignInfo(JSONObject(campaignInternal?.campaignInfo ?: emptyMap<String, Any>()))

                                // Sent last, so by the time the host sees success, every campaign,
                                // brand, ratio and mode callback above has already run.
                                listener?.completeConfiguration(true)
                            } catch (e: JSONException) {
                                errorIxmeRioLog(e)
                                listener?.completeConfiguration(false)
                            }
                        }
                    }

                    override fun onClickShareButton(data: IxmeRioPlayerShareData) {
                        listener?.onClickShareButton(data)
                    }

                    override fun customAction(obj: JSONObject) {
                        listener?.customAction(obj)
                    }
                    override fun onCampaignStatusChanged(status: String) {
                        listener?.onCampaignStatusChanged(status)
                    }

                    override fun error(error: IxmeRioCommonError) {
                        listener?.error(error)
                    }

                    override fun setUserName(payload: String) {
                        listener?.setUserName(payload)
                    }

                    override fun setVideoMute(isMuted: Boolean) {
                        listener?.setVideoMute(isMuted)
                    }

                    override fun setPlaybackSpeed(rate: Float) {
                    }

                    override fun onChangedActivityType(activityType: String) {
                        listener?.onChangedActivityType(activityType)
                    }
                }), "IxmeRioAppInterface")
        }
    }

    /**
     * Accepts only "numerator:denominator" with two integer parts. Example: "4:3" sets 4 and 3;
     * "4:3:2" has three parts and is ignored; "16:x" returns before any field changes. The
     * denominator is assigned before the numerator, and the numerator is parsed first into a
     * local, so a failure on either side leaves both fields untouched. Zero or negative values are
     * not rejected.
     */
    internal fun setVideoAspectRatio(ratio: String?) {
        ratio ?: return
        ratio.split(":").let {
            if(it.size == 2){
                val numerator = it[0].toIntOrNull()?:return
                videoDenominator = it[1].toIntOrNull()?:return
                videoNumerator = numerator
                debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=${videoDenominator}")
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector sees each event first; only when it does not consume the event does
        // default layout handling run.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    fun setLandingUrl(url:String?) {
        // A null url returns without loading, and nothing loads while the WebView has no parent.
        if (webView.parent!=null) {
            webView.loadUrl(url ?: return)
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getVideoAspectRatio(): String {
        // Built from the stored fields, so it reports 9:16 until a valid ratio is set.
        return "${videoNumerator}:${videoDenominator}"
    }

    fun destroy() {
        // Returns early when the WebView already reports itself destroyed.
        if (webView.isDestroyed) return
        // The bridge is removed and the listener cleared before the WebView is destroyed, so any
        // late page callback finds no listener and does nothing.
        webView.removeJavascriptInterface("IxmeRioAppInterface")
        listener = null
        webView.destroy()
    }
}
