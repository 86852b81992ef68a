/*
 * Bridges JavaScript running in a WebView to native callbacks on an
 * IxmeRioPlayerBridgeInterfaceListener. Most exposed methods hop onto the WebView's UI thread with
 * webView.post, log the call through log(), and forward typed arguments to the listener.
 * onReceiveIxmerioEvent is a generic entry point that reads a JSON command, dispatches built-in
 * names to dedicated listener methods, and forwards the rest to onReceivedCommand. Parse failures
 * are caught and logged, or turned into nulls, so a malformed call from the page is dropped
 * instead of crashing the app.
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

class IxmeRioPlayerBridgeInterface constructor(
    private val webView: WebView,
    private val listener: IxmeRioPlayerBridgeInterfaceListener
) {

    /**
     * The lifecycle owner is looked up once, at construction. If the WebView has none yet, the
     * fallback lambda calls the listener on every invocation without throttleFirst. Both branches
     * log the same name, so SHOW_CHAT_INPUT does not log separately.
     */
    private val showChatInput: (_ignored: Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let { scope ->
        throttleFirst(coroutineScope = scope) { _ignored: Unit ->
            log("SHOW_CHAT_INPUT")
            listener.onChatClicked()
        }
    } ?: { _ignored ->
        log("SHOW_CHAT_INPUT")
        listener.onChatClicked()
    }

    /**
     * Sends each formatted line to two places, the SDK debug log and the listener's web log
     * callback. For example, NAVIGATION with url "a" gives "JavascriptInterface.NAVIGATION('a')".
     */
    private fun log(funcName: String, param: String = "") {
        val log = "JavascriptInterface.$funcName($param)"
        debugIxmeRioLog(log)
        listener.getWebLogCallback().invoke(log)
    }

    companion object {
        /**
         * Marks commands whose metadata type means the built-in dispatch below is skipped, so they
         * reach onReceivedCommand.
         */
        private const val USER_IMPLEMENTS_CALLBACK = "USER_IMPLEMENTS_CALLBACK"
    }
    /**
     * Expects ixmerioEvent to be a JSON object with a string "name" and an object "metadata"
     * holding "type". Any JSONException from a missing key lands in the outer catch, and the whole
     * event is dropped.
     */
    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, payload: String?) {
        // JavascriptInterface methods run on a WebView background thread. Posting moves listener
        // calls onto the view's UI thread.
        webView.post {
            log("onReceiveIxmerioEvent", "ixmerioEvent=$ixmerioEvent, payload=$payload")
            try {
                val commandData = JSONObject(ixmerioEvent)
                val name: String = commandData.getString("name")
                val metaData = commandData.getJSONObject("metadata")
                // JSONObject.get throws when "type" is absent, so every event must carry it. The
                // value is compared by equals against the String constant.
                val type = metaData["type"]
                // Built-in commands are handled here; user-implemented ones are forwarded to onReceivedCommand
                if (type != USER_IMPLEMENTS_CALLBACK) {
                    when (name) {
                        "SET_PLAYBACK_SPEED" ->{
                            // A null payload exits the posted block, and no listener call is made.
                            // The same early return guards each payload-based branch below.
                            val data = JSONObject(payload ?: return@post)
                            val rate = data.getDouble("rate")
                            // The page sends a JSON number, which is narrowed to Float for the
                            // listener.
                            val floatRate = rate.toFloat()
                            listener.setPlaybackSpeed(floatRate)
                        }
                        "ON_CHANGED_VIDEO_EXPANDED" -> {
                            val data = JSONObject(payload ?: return@post)
                            val videoExpanded = data.getBoolean("videoExpanded")
                            listener.onChangedVideoExpanded(videoExpanded)
                        }
                        "ON_CONFIG_RECEIVED" -> {
                            val data = JSONObject(payload ?: return@post)
                            val videoAspectRatio = data.getString("videoAspectRatio")
                            listener.onConfigReceived(videoAspectRatio)
                        }
                        "ON_CHANGED_ACTIVITY_TYPE" -> {
                            // Gson errors become null. Gson also returns null for a null payload,
                            // so the listener is called only when activityType is present.
                            val parsingChangedActivityType: ParsingChangedActivityType? = try {
                                val gson = GsonBuilder().serializeNulls().create()
                                gson.fromJson(payload, object : TypeToken<ParsingChangedActivityType>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            parsingChangedActivityType?.activityType?.let { activityType ->
                                listener.onChangedActivityType(activityType)
                            }
                        }
                        "SET_SCREEN_ORIENTATION" -> {
                            val data = JSONObject(payload ?: return@post)
                            val orientation = data.getString("orientation")
                            listener.setScreenOrientation(orientation)
                        }
                        "SET_RESOLUTION" -> {
                            // Same tolerant parse as above, so a missing or malformed resolution
                            // is silently ignored.
                            val resolutionData: ResolutionData? = try {
                                val gson = GsonBuilder().serializeNulls().create()
                                gson.fromJson(payload, object : TypeToken<ResolutionData>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            resolutionData?.resolution?.let { resolution ->
                                listener.onChangedResolution(resolution)
                            }
                        }
                        "PLAY_SOUND" -> {
                            val data = JSONObject(payload ?: return@post)
                            val alias = data.getString("alias")
                            val url = data.getString("url")
                            listener.playSound(alias, url)
                        }
                        "STOP_SOUND" -> {
                            val data = JSONObject(payload ?: return@post)
                            val alias = data.getString("alias")
                            listener.stopSound(alias)
                        }
                        "SET_VIDEO_POSITION" -> {
                            val data = JSONObject(payload ?: return@post)
                            val x = data.getInt("x")
                            val y = data.getInt("y")
                            val width = data.getInt("width")
                            val height = data.getInt("height")
                            val centerCrop = data.getBoolean("centerCrop")
                            listener.setVideoPosition(x, y, width, height, centerCrop)
                        }
                        "SET_LIVE_STREAM_URL" -> {
                            val data = JSONObject(payload ?: return@post)
                            // JSONObject.get throws for a missing key, and JSON null is not a
                            // String. Both cases reach the listener as null rather than being
                            // skipped.
                            val url = try {
                                data.get("liveStreamUrl") as? String?
                            } catch (e: Throwable) {
                                null
                            }
                            listener.setLiveStreamUrl(url)
                        }
                        "SET_POSTER_URL" -> {
                            val data = JSONObject(payload ?: return@post)
                            val url = try {
                                data.get("posterUrl") as? String?
                            } catch (e: Throwable) {
                                null
                            }
                            listener.posterImageDownload(url)
                        }
                        "SET_EGRESS_PROTOCOLS_URL" -> {
                            // Unlike the branches that build a JSONObject, this one needs an
                            // explicit null check before handing the raw string to Gson.
                            payload ?: return@post
                            val egressProtocolsUrl: IxmeRioPlayerEgressProtocolsUrl? = try {
                                val gson = GsonBuilder().serializeNulls().create()
                                gson.fromJson(payload, object : TypeToken<IxmeRioPlayerEgressProtocolsUrl>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            // The listener is called even when parsing failed, receiving null.
                            listener.setEgressProtocolsUrl(egressProtocolsUrl)
                        }
                        "SET_RTC_DISCOVERY_URL" -> {
                            val data = JSONObject(payload ?: return@post)
                            val url = try {
                                data.get("rtcDiscoveryUrl") as? String?
                            } catch (e: Throwable) {
                                null
                            }
                            listener.setRtcDiscoveryUrl(url)
                        }
                        "SET_RTC_SIGNALING_URL" -> {
                            val data = JSONObject(payload ?: return@post)
                            val url = try {
                                data.get("rtcSignalingUrl") as? String?
                            } catch (e: Throwable) {
                                null
                            }
                            listener.setRtcSignalingUrl(url)
                        }
                        "OPEN_DEEPLINK" -> {
                            val scheme = JSONObject(payload ?: return@post).getString("scheme")
                            // Uri.parse does no validation, so any string reaches openDeeplink.
                            val uri = Uri.parse(scheme)
                            listener.openDeeplink(uri)
                        }
                        "VIBRATE" -> {
                            val data = JSONObject(payload ?: return@post)
                            val type = data.getString("type")
                            listener.vibrate(type)
                        }
                        "SHOW_NATIVE_DEBUG" -> {
                        }
                        "ON_CLICK_SHARE_BUTTON" -> {
                            // Only the top-level campaignKey is copied into the share campaign.
                            // The nested campaign's own campaignKey is read by Gson but not used.
                            val parsingData: ParsingShareData? = try {
                                val gson = GsonBuilder().serializeNulls().create()
                                gson.fromJson(payload, object : TypeToken<ParsingShareData>() {}.type)
                            } catch (e: Exception) {
                                null
                            }
                            if (parsingData != null) listener.onClickShareButton(
                                IxmeRioPlayerShareData(
                                    IxmeRioPlayerShareCampaign(
                                        parsingData.campaignKey,
                                        parsingData.campaign?.title,
                                        parsingData.campaign?.description,
                                        parsingData.campaign?.posterUrl
                                    ),
                                    parsingData.shareUrl
                                )
                            )
                        }
                    }
                    // Ends every non-user command here, so unmatched built-in names are ignored
                    // and never reach onReceivedCommand.
                    return@post
                }

                // On the user-implemented path, these named commands first fire their dedicated
                // callback and then still fall through to onReceivedCommand.
                if (name == "ON_SUCCESS_CAMPAIGN_JOIN") {
                    listener.onSuccessCampaignJoin()
                }

                if (name == "WILL_REDIRECT_CAMPAIGN") {
                    // Returning here also skips onReceivedCommand for this command.
                    if (payload == null) {
                        return@post
                    }
                    val json = JSONObject(payload)
                    // ck keeps its initial value when the payload lacks a "ck" key.
                    var ck = ""
                    if (json.has("ck")) {
                        ck = json.getString("ck")
                    }

                    listener.willRedirectCampaign(ck)
                }
                // A null payload becomes an empty JSON object. A payload that is not JSON throws
                // and is logged below.
                listener.onReceivedCommand(webView.context, name, JSONObject(payload ?: "{}"))
            } catch (e: Exception) {
                // Catches failures from the parsing above and from listener calls made inside this
                // try block.
                errorIxmeRioLog(e)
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
            // Logging happens before the null check, so dropped calls still appear in the log. The
            // URL is quoted so leading or trailing spaces are visible before trim.
            log("NAVIGATION", if (url == null) "null" else "'$url'")
            url ?: return@post
            listener.navigation(url.trim())
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(id: String?) {
        webView.post {
            log("DOWNLOAD_COUPON", id ?: "null")
            // A null id is logged and then dropped without notifying the listener.
            id ?: return@post
            listener.downloadCoupon(id)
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
        log("GET_SDK_VERSION")
        return "0.0.1"
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(value: Float) {
        webView.post {
            log("SET_VIDEO_CURRENT_TIME", value.toString())
            listener.seekTo(value)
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
            // Logging and throttling are done inside showChatInput.
            showChatInput(Unit)
        }
    }

    @JavascriptInterface
    fun WRITTEN(_s: Int) {
        webView.post {
            log("WRITTEN", _s.toString())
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
            val data = try {
                JSONObject(json)
            } catch (e: Exception) {
                errorIxmeRioLog(e)
                return@post
            }
            listener.customAction(data)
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
            // A code that does not parse as an Int drops the error. Only the log line above
            // records it; for example, "500" passes and "E1" is dropped.
            val jsEventErrorCode = code.toIntOrNull() ?: return@post
            listener.error(IxmeRioCommonError(jsEventErrorCode, message))
        }
    }

    @JavascriptInterface
    fun SHOW_NATIVE_DEBUG() {
        webView.post {
            log("SHOW_NATIVE_DEBUG")
        }
    }

    @JavascriptInterface
    fun DEBUG_LOG(log: String) {
        webView.post {
            log("DEBUG_LOG", log)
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

    /**
     * Keep prevents shrinking tools from renaming these fields, which Gson reads by reflection.
     * Every field is nullable because Gson leaves absent JSON keys null.
     */
    @Keep
    private data class ParsingShareData(
        val campaign: ParsingShareCampaign?,
        val campaignKey: String?,
        val shareUrl: String?
    )

    /**
     * Mirrors the nested "campaign" object of the share payload. The listener receives only title,
     * description and posterUrl from it.
     */
    @Keep
    private data class ParsingShareCampaign(
        val campaignKey: String?,
        val title: String?,
        val description: String?,
        val posterUrl: String?,
    )

    /**
     * Payload shape for SET_RESOLUTION. A missing "resolution" key leaves the field null, and no
     * listener call follows.
     */
    @Keep
    private data class ResolutionData(
        val resolution: String?
    )

    /**
     * Payload shape for ON_CHANGED_ACTIVITY_TYPE, read by Gson as the single field activityType.
     */
    @Keep
    private data class ParsingChangedActivityType(
        val activityType: String?
    )

}
