/*
 * Bridges a web page loaded in a WebView to native player code by exposing methods the page's
 * JavaScript can call. The WebView runs each bridge method on a background thread, so nearly every
 * method hands its work to the UI thread with webView.post, logs the call, and then forwards it to
 * the listener. GET_SDK_VERSION is the one exception: it returns its value synchronously.
 * onReceiveIxmerioEvent parses a JSON event and routes it down one of two paths: the user-callback
 * path, or a set of handlers chosen by event name.
 */
package cloud.ixmerio.sdk

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.throttleFirst
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The listener is the only consumer of every bridged call, and the WebView supplies both the
 * UI-thread queue and the lifecycle scope used for throttling.
 */
class IxmeRioAppInterface(
    private val webView: WebView,
    private val listener: IxmeRioAppInterfaceListener
) {

    companion object {
        /**
         * Events whose metadata type equals this string go to the user-callback path instead of
         * the built-in handlers.
         */
        private const val USER_IMPLEMENTS_CALLBACK = "USER_IMPLEMENTS_CALLBACK"
    }

    /**
     * Sends each message to both the debug log and the listener's web log callback. For example,
     * log("NAVIGATION", "'a'") produces "JavascriptInterface.NAVIGATION('a')". It runs on
     * whichever thread calls it, which is not the UI thread when called from GET_SDK_VERSION.
     */
    private fun log(funcName: String, param: String = "") {
        val message = "JavascriptInterface.$funcName($param)"
        debugIxmeRioLog(message)
        listener.getWebLogCallback().invoke(message)
    }


    @JavascriptInterface
    fun SYSTEM_INIT() {
        webView.post {
            log("SYSTEM_INIT")
            listener.videoInitialized()
        }
    }

    @JavascriptInterface
    fun SET_POSTER_URL(url: String?) {
        webView.post {
            // A null URL is logged as a bare null and any other value is logged in quotes, so an
            // empty string shows up as '' and cannot be confused with null.
            log("SET_POSTER_URL", if(url == null) "null" else "'$url'")
            listener.posterImageDownload(url)
        }
    }

    @JavascriptInterface
    fun SET_LIVE_STREAM_URL(url: String?) {
        webView.post {
            log("SET_LIVE_STREAM_URL", if(url == null) "null" else "'$url'")
            listener.setLiveStreamUrl(url)
        }
    }

    @JavascriptInterface
    fun PLAY_VIDEO() {
        webView.post {
            log("PLAY_VIDEO")
            listener.playVideoByWeb()
        }
    }

    @JavascriptInterface
    fun PAUSE_VIDEO() {
        webView.post {
            log("PAUSE_VIDEO")
            listener.pause()
        }
    }

    @JavascriptInterface
    fun RELOAD_VIDEO() {
        webView.post {
            log("RELOAD_VIDEO")
            listener.reloadVideo()
        }
    }

    @JavascriptInterface
    fun NAVIGATION(url: String?) {
        webView.post {
            log("NAVIGATION", if(url == null) "null" else "'$url'")
            // A null URL is logged but never forwarded, and a non-null one is trimmed first, so "
            // x " reaches the listener as "x".
            url?.let { listener.navigation(it.trim()) }
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(id: String?) {
        webView.post {
            log("DOWNLOAD_COUPON", id ?: "null")
            // A null id is still logged as "null", but it does not reach the listener.
            id?.let { listener.downloadCoupon(it) }
        }
    }

    @JavascriptInterface
    fun CLOSE() {
        webView.post {
            log("CLOSE")
            listener.close()
        }
    }

    @JavascriptInterface
    fun ENABLE_SWIPE_DOWN() {
        webView.post {
            log("ENABLE_SWIPE_DOWN")
            listener.setSwipeDown(true)
        }
    }

    @JavascriptInterface
    fun DISABLE_SWIPE_DOWN() {
        webView.post {
            log("DISABLE_SWIPE_DOWN")
            listener.setSwipeDown(false)
        }
    }

    @JavascriptInterface
    fun SET_IS_PLAYING_VIDEO(isPlayingVideo: Boolean) {
        webView.post {
            log("SET_IS_PLAYING_VIDEO", isPlayingVideo.toString())
            listener.setIsPlayingVideo(isPlayingVideo)
        }
    }

    @JavascriptInterface
    fun GET_SDK_VERSION(): String {
        // Unlike the other bridge methods this one is not posted, so both the logging and
        // getLibraryVersionName run on the bridge thread, and the page receives the returned
        // string directly.
        log("GET_SDK_VERSION")
        return listener.getLibraryVersionName()
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(value: Float) {
        webView.post{
            log("SET_VIDEO_CURRENT_TIME", value.toString())
            listener.seekTo(value)
        }
    }

    @JavascriptInterface
    fun ENTER_PIP() {
        webView.post{
            log("ENTER_PIP")
            listener.onPIPClicked()
        }
    }

    // Throttled through the view's lifecycle scope when one is available
    private val showChatInput: (Unit) -> Unit = run {
        // The body takes a Unit parameter so it fits the shape throttleFirst wraps, which is why
        // SHOW_CHAT_INPUT passes Unit.
        val function: (Unit) -> Unit = {
            log("SHOW_CHAT_INPUT")
            listener.onChatClicked()
        }
        // The lifecycle owner is looked up only once, while the object is being constructed. If
        // the WebView has no view-tree owner at that moment, the plain unthrottled function is
        // used for the life of this object.
        webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let {
            throttleFirst(coroutineScope = it, destinationFunction = function)
        } ?: function
    }

    @JavascriptInterface
    fun SHOW_CHAT_INPUT() {
        webView.post {
            showChatInput(Unit)
        }
    }

    @JavascriptInterface
    fun WRITTEN(_s: Int) {
        webView.post{
            log("WRITTEN", _s.toString())
            // The integer is passed through unchanged, with no range check.
            listener.written(_s)
        }
    }

    @JavascriptInterface
    fun SET_CONF(payload: String) {
        webView.post {
            log("SET_CONF", payload)
            listener.setConfiguration(payload)
        }
    }

    @JavascriptInterface
    fun CUSTOM_ACTION(json: String) {
        webView.post {
            log("CUSTOM_ACTION", json)
            // Malformed JSON is logged and dropped; return@post leaves only the posted lambda, so
            // customAction is never called.
            val jsonObject = try { JSONObject(json) } catch (e: Exception) { errorIxmeRioLog(e); return@post }
            listener.customAction(jsonObject)
        }
    }

    @JavascriptInterface
    fun ON_CAMPAIGN_STATUS_CHANGED(status: String) {
        webView.post {
            log("ON_CAMPAIGN_STATUS_CHANGED", status)
            listener.onCampaignStatusChanged(status)
        }
    }

    @JavascriptInterface
    fun ERROR(code: String, message: String) {
        webView.post {
            log("ERROR", "$code, $message")
            // Codes that are not numeric, such as "E1", are logged but not reported. "500" becomes
            // IxmeRioCommonError(500, message).
            code.toIntOrNull()?.let {
                listener.error(IxmeRioCommonError(it, message))
            }
        }
    }

    @JavascriptInterface
    fun SHOW_NATIVE_DEBUG() {
        webView.post {
            // This only logs; the native debug view is opened through the SHOW_NATIVE_DEBUG event
            // in onReceiveIxmerioEvent instead.
            log("SHOW_NATIVE_DEBUG")
        }
    }

    @JavascriptInterface
    fun DEBUG_LOG(log: String) {
        webView.post {
            // The call resolves to the private log method, and the page's string is passed as its
            // argument.
            log("DEBUG_LOG", log)
        }
    }

    @JavascriptInterface
    fun SET_USER_NAME(payload:String){
        webView.post {
            log("SET_USER_NAME", payload)
            listener.setUserName(payload)
        }
    }

    @JavascriptInterface
    fun SET_VIDEO_MUTE(isMuted: Boolean) {
        webView.post {
            log("SET_VIDEO_MUTE", "isMuted=$isMuted")
            listener.setVideoMute(isMuted)
        }
    }

    /**
     * Expects ixmerioEvent to be a JSON object with a string "name" and a "metadata" object that
     * holds "type". If any of these is missing, a JSONException is thrown and caught by the outer
     * handler, so nothing is dispatched.
     */
    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, payload: String?) {
        webView.post {
            log("onReceiveIxmerioEvent", "ixmerioEvent=$ixmerioEvent, payload=$payload")
            try {
                JSONObject(ixmerioEvent).apply {
                    val eventName = getString("name")

                    val metaData = getJSONObject("metadata")
                    // The type is compared with equals as an Any, so only a string value exactly
                    // equal to the constant selects the user-callback path.
                    val metaDataType = metaData.get("type")

                    val shouldInterceptEvent = metaDataType == USER_IMPLEMENTS_CALLBACK

                    // Named user-callback events fire their specific listener method first, and
                    // every event on this path, including unknown names, then reaches
                    // onReceivedCommand. The return keeps these events out of the built-in
                    // handlers below.
                    if (shouldInterceptEvent) {
                        when (eventName) {
                            "ON_SUCCESS_CAMPAIGN_JOIN" -> {
                                listener.onSuccessCampaignJoin()
                            }
                            "WILL_REDIRECT_CAMPAIGN" -> {
                                // A null payload ends processing here, so onReceivedCommand is
                                // skipped for this event.
                                val param = payload?.let(::JSONObject) ?: return@post
                                // If "ck" is absent, an empty key is passed rather than aborting.
                                val redirectCampaignKey = if (param.has("ck")) param.getString("ck") else ""
                                listener.willRedirectCampaign(redirectCampaignKey)
                            }
                            else -> {}
                        }
                        // A null payload becomes an empty JSONObject. An unparsable payload throws
                        // here after any specific callback has already fired, and the exception is
                        // caught at the end.
                        listener.onReceivedCommand(webView.context, eventName, payload?.let(::JSONObject) ?: JSONObject())
                        return@post
                    }

                    // Every built-in event needs a non-null payload, including SHOW_NATIVE_DEBUG,
                    // which never reads it. Because params is lazy, a malformed payload fails only
                    // when a case first reads it.
                    if (payload == null) return@post
                    // Parsed only by the events that read it
                    val params by lazy { JSONObject(payload) }

                    when (eventName) {
                        "SET_VIDEO_POSITION" -> {
                            // Any missing key makes getInt or getBoolean throw before
                            // setVideoPosition is called.
                            val x = params.getInt("x")
                            val y = params.getInt("y")
                            val width = params.getInt("width")
                            val height = params.getInt("height")
                            val centerCrop = params.getBoolean("centerCrop")
                            listener.setVideoPosition(x, y, width, height, centerCrop)
                        }

                        "ON_CLICK_SHARE_BUTTON" -> {
                            val shareData = try {
                                // Gson reads the raw payload string instead of params, and any
                                // parse failure gives null without logging, which skips the
                                // callback.
                                GsonBuilder().serializeNulls().create().fromJson(payload, object : TypeToken<ParsingShareData>() {}.type) as ParsingShareData
                            } catch (e: Exception) {
                                null
                            }

                            try{
                                shareData?.let {
                                    val campaignKey = it.campaignKey
                                    val campaign = it.campaign
                                    // The top-level campaignKey is used, and the campaignKey
                                    // nested in campaign is ignored. For example,
                                    // {"campaignKey":"k","shareUrl":"u"} yields
                                    // IxmeRioPlayerShareCampaign("k", null, null, null).
                                    listener.onClickShareButton(
                                        IxmeRioPlayerShareData(
                                            IxmeRioPlayerShareCampaign(
                                                campaignKey,
                                                campaign?.title,
                                                campaign?.description,
                                                campaign?.posterUrl
                                            ),
                                            it.shareUrl
                                        )
                                    )
                                }
                            }catch (e: Exception){
                                // Exceptions from building the share data or from the listener are
                                // logged here, so they never reach the outer catch.
                                errorIxmeRioLog(e)
                            }
                        }

                        "PLAY_SOUND" -> {
                            val alias = params.getString("alias")
                            val url = params.getString("url")
                            listener.playSound(alias, url)
                        }

                        "SET_PLAYBACK_SPEED" -> {
                            // The JSON number is read as a double and narrowed, so 1.5 becomes
                            // 1.5f.
                            val rate = params.getDouble("rate").toFloat()
                            listener.setPlaybackSpeed(rate)
                        }

                        "OPEN_DEEPLINK" -> {
                            val scheme = params.getString("scheme")
                            // Uri.parse does not validate the string, so a malformed scheme still
                            // reaches openDeeplink as a Uri.
                            val uri = Uri.parse(scheme)
                            listener.openDeeplink(uri)
                        }

                        "SHOW_NATIVE_DEBUG" -> listener.showNativeDebug()

                        "ON_CHANGED_VIDEO_EXPANDED" -> {
                            listener.onChangedVideoExpanded(params.getBoolean("videoExpanded"))
                        }

                        "STOP_SOUND" -> {
                            val alias = params.getString("alias")
                            listener.stopSound(alias)
                        }

                        "ON_CONFIG_RECEIVED" -> {
                            val videoAspectRatio = params.getString("videoAspectRatio")
                            listener.onConfigReceived(videoAspectRatio)
                        }

                        "ON_CHANGED_ACTIVITY_TYPE" -> {
                            val activityTypeData = try {
                                // A failed parse or a null activityType both result in no
                                // callback.
                                GsonBuilder().serializeNulls().create().fromJson(payload, object : TypeToken<ParsingChangedActivityType>() {}.type) as ParsingChangedActivityType
                            } catch (e: Exception) {
                                null
                            }

                            try{
                                activityTypeData?.let {
                                    it.activityType?.let {
                                        listener.onChangedActivityType(it)
                                    }
                                }
                            }catch (e: Exception){
                                errorIxmeRioLog(e)
                            }
                        }

                        "SET_SCREEN_ORIENTATION" -> {
                            val orientation = params.getString("orientation")
                            listener.setScreenOrientation(orientation)
                        }

                        "VIBRATE" -> {
                            val type = params.getString("type")
                            listener.vibrate(type)
                        }

                        else -> {}
                    }
                }
            } catch (e: Exception) {
                // This catches JSON parse errors, missing keys and exceptions thrown by listener
                // calls in the posted block, and it logs them.
                errorIxmeRioLog(e)
            }
        }
    }

    @Keep
    private data class ParsingShareCampaign(
        val campaignKey: String?,
        val title: String?,
        val description: String?,
        val posterUrl: String?
    )

    /**
     * All fields are nullable, so keys missing from the payload become null instead of failing the
     * parse.
     */
    @Keep
    private data class ParsingShareData(
        val campaign: ParsingShareCampaign?,
        val campaignKey: String?,
        val shareUrl: String?
    )

    /**
     * Mirrors a payload such as {"activityType":"x"}; any other keys are ignored.
     */
    @Keep
    private data class ParsingChangedActivityType(
        val activityType: String?
    )

}
