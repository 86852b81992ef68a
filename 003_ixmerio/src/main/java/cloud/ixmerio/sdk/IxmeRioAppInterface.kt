/*
 * A bridge that page script in a WebView calls into: each JavaScript-exposed method logs the call
 * and forwards its arguments to IxmeRioAppInterfaceListener. Apart from GET_SDK_VERSION, every
 * method re-posts its work with webView.post before touching the listener. onReceiveIxmerioEvent
 * is a generic entry point. It parses a JSON event carrying a name and metadata, then either hands
 * "user implements callback" events to onReceivedCommand, or maps the remaining names onto
 * dedicated listener calls using fields read from the payload JSON. SHOW_CHAT_INPUT goes through a
 * throttled lambda that is built once, when the object is constructed.
 */
package cloud.ixmerio.sdk

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no state of its own beyond the WebView and listener it was given, plus the chat-input
 * lambda, which decides at construction whether throttling applies.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal class IxmeRioAppInterface(
    private val webView: WebView,
    private val listener: IxmeRioAppInterfaceListener
) {
    /**
     * Every bridge call is reported twice, to debug output and to listener.webLogCallback, in the
     * form "JavascriptInterface.key(value)"; for example, log("PLAY_VIDEO") yields
     * "JavascriptInterface.PLAY_VIDEO()".
     */
    private fun log(key: String, value: String = "") {
        val logMessage = "JavascriptInterface.$key($value)"
        debug(logMessage)
        listener.webLogCallback(logMessage)
    }

    // Throttled while a lifecycle scope is available, otherwise forwarded directly
    private val showChatInput: (Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let { scope ->
        throttleFirst(scope = scope) { _: Unit ->
            log("SHOW_CHAT_INPUT")
            listener.onChatClicked()
        }
    } ?: { _: Unit -> log("SHOW_CHAT_INPUT"); listener.onChatClicked() }

    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, payload: String?) {
        // Android invokes JavascriptInterface methods on a background thread, so posting moves the
        // parsing and listener calls onto the WebView's UI thread.
        webView.post {
            log("onReceiveIxmerioEvent", "ixmerioEvent=$ixmerioEvent, payload=$payload")
            try {
                // A missing "name" or "metadata" key, or malformed JSON, throws JSONException,
                // which the catch below reports; no listener method runs in that case.
                val ixmerioEventJson = JSONObject(ixmerioEvent)
                val eventName = ixmerioEventJson.getString("name")
                val metadata = ixmerioEventJson.getJSONObject("metadata")
                val metaDataType = metadata.get("type")
                // metadata.get returns an Object, so == compares by equals and matches only when
                // "type" holds exactly this string. Matching events skip the generic switch below.
                if (metaDataType == USER_IMPLEMENTS_CALLBACK) {
                    when (eventName) {
                        "ON_SUCCESS_CAMPAIGN_JOIN" -> {
                            listener.onSuccessCampaignJoin()
                        }

                        "WILL_REDIRECT_CAMPAIGN" -> {
                            // A null payload here returns before onReceivedCommand as well, so
                            // that forward is also skipped for this event.
                            if (payload == null) return@post
                            val payloadJson = JSONObject(payload)
                            // A payload without "ck" gives an empty click key rather than an
                            // exception.
                            val clickKey = if (payloadJson.has("ck")) payloadJson.getString("ck") else ""
                            listener.willRedirectCampaign(clickKey)
                        }
                    }
                    // Runs for every USER_IMPLEMENTS_CALLBACK event, including names not listed
                    // above; a null payload is sent as an empty JSONObject.
                    listener.onReceivedCommand(webView.context, eventName, JSONObject(payload?: "{}"))
                    return@post
                }
                // Names not listed here fall through with no callback. In most branches a null
                // payload returns early, and a missing required field throws into the catch.
                when (eventName) {
                    "PLAY_SOUND" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val alias = payloadJson.getString("alias")
                        val url = payloadJson.getString("url")
                        listener.playSound(alias, url)
                    }

                    "STOP_SOUND" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val alias = payloadJson.getString("alias")
                        listener.stopSound(alias)
                    }

                    "SET_PLAYBACK_SPEED" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        // The rate is read as a double and narrowed, so a payload {"rate":1.5}
                        // calls setPlaybackSpeed(1.5f).
                        val speed = payloadJson.getDouble("rate").toFloat()
                        listener.setPlaybackSpeed(speed)
                    }

                    "SET_SOUNDS" -> {
                        if (payload == null) return@post
                        // Expects the payload to be an object wrapping the list, such as
                        // {"sounds":[...]}, and passes only the array on.
                        val payloadJson = JSONObject(payload).getJSONArray("sounds")
                        listener.setSounds(webView.context, payloadJson)
                    }

                    "SET_VIDEO_POSITION" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val x = payloadJson.getInt("x")
                        val y = payloadJson.getInt("y")
                        val width = payloadJson.getInt("width")
                        val height = payloadJson.getInt("height")
                        // All five fields are required; if any is absent, setVideoPosition is not
                        // called.
                        val centerCrop = payloadJson.getBoolean("centerCrop")
                        listener.setVideoPosition(x, y, width, height, centerCrop)
                    }

                    "SET_SCREEN_ORIENTATION" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val orientation = payloadJson.getString("orientation")
                        listener.setScreenOrientation(orientation)
                    }

                    "ON_CONFIG_RECEIVED" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val aspectRatio = payloadJson.getString("videoAspectRatio")
                        listener.onConfigReceived(aspectRatio)
                    }

                    "SHOW_NATIVE_DEBUG" -> {
                        if (payload == null) return@post
                        // The payload must be non-null, but its contents are never read.
                        listener.showNativeDebug()
                    }

                    "OPEN_DEEPLINK" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val scheme = payloadJson.getString("scheme")
                        // The "scheme" field is parsed as a whole URI string, not just a scheme
                        // name.
                        val uri = Uri.parse(scheme)
                        listener.openDeeplink(uri)
                    }

                    "ON_CHANGED_VIDEO_EXPANDED" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val videoExpanded = payloadJson.getBoolean("videoExpanded")
                        listener.onChangedVideoExpanded(videoExpanded)
                    }

                    "VIBRATE" -> {
                        if (payload == null) return@post
                        val payloadJson = JSONObject(payload)
                        val type = payloadJson.getString("type")
                        listener.vibrate(type)
                    }
                }
            } catch (e: Exception) {
                // Covers exceptions from parsing and from the listener callbacks alike, so a
                // failure inside the posted block is handed to the error extension rather than
                // escaping.
                error(e)
            }
        }
    }

    @JavascriptInterface
    fun SYSTEM_INIT() {
        webView.post {
            log("SYSTEM_INIT")
            listener.videoInitialized()
        }
    }

    @JavascriptInterface
    fun SET_POSTER_URL(posterUrl: String?) {
        webView.post {
            // A null URL is logged as bare null, and any other value in quotes, so "abc" appears
            // as 'abc'; the listener still receives the null.
            log("SET_POSTER_URL", if (posterUrl == null) "null" else "'$posterUrl'")
            listener.posterImageDownload(posterUrl)
        }
    }

    @JavascriptInterface
    fun SET_LIVE_STREAM_URL(liveStreamUrl: String?) {
        webView.post {
            log("SET_LIVE_STREAM_URL", if (liveStreamUrl == null) "null" else "'$liveStreamUrl'")
            listener.setLiveStreamUrl(liveStreamUrl)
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
            log("NAVIGATION", if (url == null) "null" else "'$url'")
            // A null URL is logged but not forwarded; otherwise surrounding whitespace is trimmed
            // before navigation.
            url?.let {
                listener.navigation(it.trim())
            }
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(couponKey: String?) {
        webView.post {
            // Unlike the other string logs, the coupon key is logged without quotes; a null key is
            // logged and then dropped.
            log("DOWNLOAD_COUPON", couponKey ?: "null")
            couponKey?.let {
                listener.downloadCoupon(it)
            }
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
    fun REPLAY(width: Int, height: Int) {
        webView.post {
            log("REPLAY", "$width, $height")
            listener.setReplayVideoSize(width, height)
        }
    }

    @JavascriptInterface
    fun SET_IS_PLAYING_VIDEO(isPlaying: Boolean) {
        webView.post {
            log("SET_IS_PLAYING_VIDEO", isPlaying.toString())
            listener.setIsPlayingVideo(isPlaying)
        }
    }

    @JavascriptInterface
    fun GET_SDK_VERSION(): String {
        // Not posted, because the page needs the return value inside this call. Both the log and
        // getLibraryVersionName therefore run on the bridge thread.
        log("GET_SDK_VERSION")
        return listener.getLibraryVersionName()
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(time: Float) {
        webView.post {
            log("SET_VIDEO_CURRENT_TIME", time.toString())
            listener.seekTo(time)
        }
    }

    @JavascriptInterface
    fun ENTER_PIP() {
        webView.post {
            log("ENTER_PIP")
            listener.onPIPClicked()
        }
    }

    @JavascriptInterface
    fun SHOW_CHAT_INPUT() {
        webView.post {
            // Logging happens inside the throttled lambda, so calls dropped by the throttle leave
            // no log entry.
            showChatInput(Unit)
        }
    }

    @JavascriptInterface
    fun WRITTEN(timestamp: Int) {
        webView.post {
            log("WRITTEN", timestamp.toString())
            // The timestamp arrives as an Int from script and is passed through unchanged.
            listener.written(timestamp)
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
    fun CLICK_SHARE_BTN(shareUrl: String) {
        webView.post {
            log("CLICK_SHARE_BTN", shareUrl)
            listener.onShareClicked(shareUrl)
        }
    }

    @JavascriptInterface
    fun CUSTOM_ACTION(json: String) {
        webView.post {
            log("CUSTOM_ACTION", json)
            listener.customAction(json)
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
            listener.error(code, message)
        }
    }

    @JavascriptInterface
    fun SHOW_NATIVE_DEBUG() {
        webView.post {
            // This direct method only logs. The listener's showNativeDebug is reached only through
            // the SHOW_NATIVE_DEBUG event in onReceiveIxmerioEvent.
            log("SHOW_NATIVE_DEBUG")
        }
    }

    @JavascriptInterface
    fun DEBUG_LOG(log: String) {
        webView.post {
            // The parameter is also named log, so this. makes the call resolve explicitly to the
            // member function.
            this.log("DEBUG_LOG", log)
        }
    }

    @JavascriptInterface
    fun SET_USER_NAME(payload: String) {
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

    companion object {
        /**
         * Compared against metadata.type in onReceiveIxmerioEvent to select the onReceivedCommand
         * route.
         */
        private const val USER_IMPLEMENTS_CALLBACK = "USER_IMPLEMENTS_CALLBACK"
    }
}

/**
 * Wraps a callback so that only the first call in each skip window runs, and later calls are
 * dropped until the launched job ends.
 */
private fun <T> throttleFirst(
    skipMs: Long = 300L,
    scope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    // Shared by every call of the returned lambda; null means nothing has run yet.
    var throttleJob: Job? = null
    // With the default 300 ms window and a quick callback, calls at 0, 100 and 350 ms run the
    // first, drop the second and run the third.
    return { param: T ->
        // Ignore calls while the previous call's skip window is still running
        if (throttleJob?.isCompleted != false) {
            // The job stays active for the callback plus skipMs, so the window is measured from
            // when the callback starts and stretches if the callback itself suspends or runs long.
            throttleJob = scope.launch {
                destinationFunction(param)
                delay(skipMs)
            }
        }
    }
}
