/*
 * Hosts a WebView inside a ConstraintLayout and connects the page's JavaScript to a native
 * Listener. The page calls methods on a bridge registered under the name "IxmeRioAppInterface",
 * and most of them are passed straight to the Listener. setConfiguration is the exception: it
 * parses the campaign payload on the UI thread and reports campaign, brand, metadata, aspect
 * ratio, mode and campaign info before signalling completion. The view also keeps the video aspect
 * ratio as two integers, starting at 9:16. It tracks a swipe-down flag that the page sets. Callers
 * should call setListener before setLandingUrl, because events are dropped while no listener is
 * set.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

class IxmeRioPlayerPreviewWebView @JvmOverloads constructor(context : Context,
                                                             attrs : AttributeSet? = null,
                                                             defStyleAttr: Int = 0 ) : ConstraintLayout(context,attrs,defStyleAttr)  {

    /**
     * Built lazily on the first touch, so onTouchEvent is the only place that creates it.
     */
    private val gestureDetector by lazy {
        createGestureDetector(context,this)
    }
    /**
     * setupWebView runs from init and reads webView, which in turn reads this property. So
     * createView runs during construction, before the ratio fields get their 9:16 values.
     */
    private val view by lazy {
        createView(context,this)
    }
    internal val webView: WebView by lazy {
        view.findViewById(R.id.webView)
    }
    /**
     * Holds a single listener, and setListener replaces it. Until one is set, every forwarded
     * event is dropped, and isPlaying and isMuted report false.
     */
    private var listener: Listener? = null
    /**
     * Starts as true and is afterwards changed only by the page through the bridge's setSwipeDown.
     */
    private var isSwipeDown = true
    private var videoNumerator: Int = 0
    private var videoDenominator: Int = 0

    /**
     * Receives events from the page. Subclasses must implement the abstract members, while the
     * open members default to doing nothing, so a host overrides only the extra events it handles.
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
        abstract fun onAspectRatio(ratio : String)
        abstract fun onCampaignMetaData(data : IxmeRioPlayerCampaignConfig)
        abstract fun completeConfiguration(isSuccess : Boolean)
        abstract fun error(error: IxmeRioCommonError)
        open fun reloadVideo() {}
        open fun navigation(url: String?) {}
        open fun downloadCoupon(id: String?) {}
        open fun setSwipeDown(isEnabled: Boolean) {}
        open fun setIsPlayingVideo(isPlayingVideo: Boolean) {}
        open fun seekTo(value: Float) {}
        open fun onPIPClicked() {}
        open fun onChatClicked() {}
        open fun written(result : Int) {}
        open fun customAction(obj : JSONObject) {}
        open fun onClickShareButton(data: IxmeRioPlayerShareData) {}
        open fun onCampaignStatusChanged(status : String?) {}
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

    init {
        isSwipeDown = true
        setupWebView()
        videoNumerator = 9
        videoDenominator = 16
    }

    /**
     * Accepts only "a:b" where both parts parse as Int. For example, "4:3" stores 4 and 3.
     * "16:9:1", "4:x" and null leave both fields unchanged, because the denominator assignment
     * returns before it happens. Zero and negative numbers are not rejected.
     */
    internal fun setVideoAspectRatio(ratio: String?) {
        if (ratio == null) return
        val v = ratio.split(":")
        if ( v.size != 2 ) return
        val numerator = v[0].toIntOrNull() ?: return
        videoDenominator = v[1].toIntOrNull() ?: return
        videoNumerator = numerator
        debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
    }

    /**
     * Always rebuilt from the two stored integers, so it shows the last ratio that parsed, or 9:16
     * if none has.
     */
    val videoAspectRatio: String
        get() = "$videoNumerator:$videoDenominator"
    private fun setupWebView() {
        // Alerts and confirms are confirmed at once and reported as handled, so no dialog is shown
        // and a page's confirm() always gets true.
        webView.webChromeClient  =  object : WebChromeClient() {
            override fun onJsAlert(view : WebView?, url : String?, message : String?, result: JsResult?) : Boolean {
                result?.confirm()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                result?.confirm()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                listener?.onWebViewLoadingProgressChanged(newProgress)
            }
        }

        webView.webViewClient = object  : IxmeRioWebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.onWebViewPageFinished()
            }
        }
        // Methods on this bridge are called from the page's JavaScript on a WebView background
        // thread, not the UI thread. This is why setConfiguration posts its work.
        webView.addJavascriptInterface(IxmeRioAppInterface(webView, object : IxmeRioAppInterfaceListener {
            override fun getWebLogCallback(): (message: String) -> Unit {
                return { message -> debugIxmeRioLog(message) }
            }

            override fun getLibraryVersionName(): String {
                return "1.7.1.1"
            }

            // An "EVENT_LOG" command is also parsed into log data and passed to log and onEvent
            // when parsing succeeds. Every command, including "EVENT_LOG", is then forwarded to
            // onReceivedCommand.
            override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
                if(command == "EVENT_LOG"){
                    val logData = IxmeRioLog.Data.fromJSONObject(data)
                    if (logData != null) {
                        IxmeRio.handler?.log(logData)
                        IxmeRio.handler?.onEvent(context, logData)
                    }
                }
                IxmeRio.handler?.onReceivedCommand(context, command, data)
            }

            override fun onSuccessCampaignJoin() {
                IxmeRio.successCampaignJoin = true
            }

            override fun willRedirectCampaign(ck: String) {
                // An empty key is ignored, so IxmeRio.campaignKey keeps its value and the
                // listener is not told.
                if (ck.isNotEmpty()) {
                    IxmeRio.campaignKey = ck
                    listener?.willRedirectCampaign(ck)
                }
            }

            override fun onConfigReceived(videoAspectRatio: String) {
                listener?.onAspectRatio(videoAspectRatio)
            }

            override fun vibrate(type: String) {
                listener?.onVibrate(type)
            }

            override fun playSound(alias: String, url: String) {
                listener?.playSound(alias, url)
            }

            override fun stopSound(alias: String) {
                // not used
            }

            override fun openDeeplink(scheme: Uri) {
                listener?.openDeeplink(scheme.toString())
            }

            override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop: Boolean) {
                // not used
            }

            override fun setScreenOrientation(orientation: String) {
                // not used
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

            // Stores the flag locally as well as telling the listener, so the view keeps the
            // page's latest choice.
            override fun setSwipeDown(isEnabled: Boolean) {
                isSwipeDown = isEnabled
                listener?.setSwipeDown(isEnabled)
            }

            override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
                // not used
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

            // The whole body runs in webView.post so that all listener callbacks here happen on
            // the UI thread in a fixed order: campaign, brand, metadata (if parsed), aspect ratio,
            // mode, campaign info, then completeConfiguration.
            override fun setConfiguration(payload: String) {
                webView.post {
                    try {
                        // Invalid payload JSON throws JSONException and jumps to the catch at the
                        // end. Only completeConfiguration(false) is called, and no other callback
                        // fires.
                        val campaignObj = JSONObject(payload)
                        // Gson failures are caught here and give null rather than ending the
                        // configuration. In that case, campaign-derived values fall back to their
                        // defaults below.
                        val campaign = try {
                            GsonBuilder()
                                .serializeNulls()
                                .create()
                                .fromJson<IxmeRioPlayerCampaignInternal>(campaignObj.toString(), object : TypeToken<IxmeRioPlayerCampaignInternal>() {}.type)
                        } catch (e: Exception) {
                            null
                        }
                        val configJson = campaign?.configJson
                        // The same configJson is parsed three times into three different types. If
                        // configJson is not valid JSON, the JSONException skips every remaining
                        // callback except completeConfiguration(false).
                        if (configJson != null) {
                            val json = JSONObject(configJson)

                            val data = try {
                                GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .fromJson<IxmeRioPlayerCampaign>(json.toString(), object : TypeToken<IxmeRioPlayerCampaign>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            // Called even when parsing gave null, so listeners must handle a null
                            // campaign. The same applies to onBrand below.
                            listener?.onCampaign(data)

                            val brandJson = JSONObject(configJson)
                            val brand = try {
                                GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .fromJson<IxmeRioPlayerBrand>(brandJson.toString(), object : TypeToken<IxmeRioPlayerBrand>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            listener?.onBrand(brand)

                            val metaJson = JSONObject(configJson)
                            val meta = try {
                                GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .fromJson<IxmeRioPlayerCampaignConfig>(metaJson.toString(), object : TypeToken<IxmeRioPlayerCampaignConfig>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            // Metadata is reported only when it parsed, because onCampaignMetaData
                            // takes a non-null value.
                            meta?.let {
                                listener?.onCampaignMetaData(it)
                            }
                        }

                        val videoAspectRatio = campaign?.videoAspectRatio
                        // Reports the stored ratio after parsing, not the raw string. "4:3"
                        // reports "4:3", while an unparsable "abc" reports whatever was stored
                        // before, which is 9:16 at first. When the value is missing, the literal
                        // "9:16" is reported even if another ratio is stored.
                        if (videoAspectRatio != null) {
                            setVideoAspectRatio(videoAspectRatio)
                            listener?.onAspectRatio(this@IxmeRioPlayerPreviewWebView.videoAspectRatio)
                        } else {
                            listener?.onAspectRatio("9:16")
                        }

                        // A missing campaign or flag is treated as not replay.
                        listener?.setMode(campaign?.isReplay ?: false)

                        // A missing campaignInfo becomes an empty JSONObject, so this callback
                        // never receives null from here.
                        listener?.onCampaignInfo(JSONObject(campaign?.campaignInfo ?: emptyMap<String,String>()))

                        // Sent last, so the listener can rely on every earlier callback in this
                        // run having already been delivered.
                        listener?.completeConfiguration(true)
                    } catch (e: JSONException) {
                        e.errorIxmeRioLog()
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
                // not used
            }

            override fun onChangedActivityType(activityType: String) {
                listener?.onChangedActivityType(activityType)
            }
        }), "IxmeRioAppInterface")
    }

    /**
     * A null URL returns without loading anything.
     */
    fun setLandingUrl(url : String?) {
        webView.loadUrl(url ?: return)
    }


    fun setListener(listener: Listener) {
        this@IxmeRioPlayerPreviewWebView.listener = listener
    }

    /**
     * Only the WebView is destroyed. The view should not be used again afterwards, because every
     * bridge call and load goes through that WebView.
     */
    fun destroy() {
        webView.destroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector sees every event first. The layout's own handling runs only when
        // the detector does not consume the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
