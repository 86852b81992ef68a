/*
 * Bridges calls made by JavaScript in a WebView page to the native IxmeRioAppInterfaceListener.
 * Each bridge method except GET_SDK_VERSION moves its work onto the WebView's UI thread with
 * webView.post, logs the call through log, and then invokes the matching listener callback.
 * onReceiveIxmerioEvent is the generic entry point: it reads a JSON envelope holding a name and a
 * metadata.type. For one metadata type the whole event goes to onReceivedCommand; otherwise the
 * payload JSON is decoded field by field into typed callbacks. GET_SDK_VERSION is the only method
 * that answers synchronously with a value, and the private data classes are the Gson targets for
 * two of the payloads.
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
 * 웹뷰에서 전달되는 이벤트를 처리하고,
 * 관련 이벤트를 [IxmeRioAppInterfaceListener] 로 전달해준다.
 */
internal class IxmeRioAppInterface(
    private val webView: WebView,
    private val listener: IxmeRioAppInterfaceListener
) {
    // Throttled while a lifecycle scope is available, direct otherwise
    private val showChatInput: (Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.let { owner ->
        throttleFirst<Unit>(coroutineScope = owner.lifecycleScope) {
            // The log and callback sit inside the lambda because SHOW_CHAT_INPUT itself does not
            // log, so only calls that reach this lambda get logged.
            log("SHOW_CHAT_INPUT")
            listener.onChatClicked()
        }
    } ?: {
        // The lifecycle owner is looked up once, when the class is constructed. If the WebView has
        // no view-tree owner at that moment, this unthrottled lambda is used for the whole life of
        // the instance.
        log("SHOW_CHAT_INPUT")
        listener.onChatClicked()
    }

    /**
     * JavaScript calls bridge methods on a WebView-owned background thread rather than the main
     * thread. That is why each body is posted to the WebView before it touches the listener.
     */
    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, payload: String?) {
        webView.post {
            log(
                funcName = "onReceiveIxmerioEvent",
                param = "ixmerioEvent=$ixmerioEvent, payload=$payload"
            )
            try {
                // The envelope must be a JSON object with a string "name" and an object
                // "metadata". If either is missing, JSONObject throws, and the outer catch logs
                // the error without calling any listener method.
                val jsonObject = JSONObject(ixmerioEvent)
                val ixmerioEventName = jsonObject.getString("name")
                val metadata = jsonObject.getJSONObject("metadata")
                val type = metadata.get("type")
                // metadata.get returns Any, so this equality only holds when "type" is the JSON
                // string matching the constant. A number or any other value falls through to the
                // built-in event handling below.
                if (type == USER_IMPLEMENTS_CALLBACK) {
                    when (ixmerioEventName) {
                        "ON_SUCCESS_CAMPAIGN_JOIN" -> {
                            listener.onSuccessCampaignJoin()
                        }

                        "WILL_REDIRECT_CAMPAIGN" -> {
                            // A null payload here ends the whole post block. In that case
                            // onReceivedCommand is not reached for this event either.
                            if (payload == null) return@post
                            val param = payload.let {
                                JSONObject(it)
                            }
                            // A payload without "ck" is reported with an empty campaign key
                            // instead of failing. For example, {"ck":"abc"} gives "abc", while {}
                            // gives "".
                            listener.willRedirectCampaign(
                                campaignKey = if (param.has("ck")) param.getString("ck") else ""
                            )
                        }


                    }
                    // Every callback-type event reaches here, including the two handled above. For
                    // example, name "FOO" with a null payload sends command "FOO" with an empty
                    // JSONObject. A payload that is not valid JSON throws and is logged instead.
                    listener.onReceivedCommand(
                        context = webView.context,
                        command = ixmerioEventName,
                        payload = payload?.let {
                            JSONObject(payload)
                        } ?: JSONObject()
                    )
                    return@post
                }
                // All of the built-in events below read their arguments from the payload, so a
                // null payload drops the event. Names not listed in the when are ignored silently.
                if (payload == null) return@post
                when (ixmerioEventName) {
                    "SET_VIDEO_POSITION" -> {
                        // All five keys must be present. getInt also accepts numeric strings, and
                        // getBoolean accepts "true" or "false" strings. A missing key throws
                        // before setVideoPosition is called, so the listener never sees a partial
                        // rectangle.
                        val param = JSONObject(payload)
                        val x = param.getInt("x")
                        val y = param.getInt("y")
                        val width = param.getInt("width")
                        val height = param.getInt("height")
                        val centerCrop = param.getBoolean("centerCrop")
                        listener.setVideoPosition(
                            x = x,
                            y = y,
                            width = width,
                            height = height,
                            centerCrop = centerCrop
                        )
                    }

                    "ON_CLICK_SHARE_BUTTON" -> {
                        // A malformed share payload makes Gson throw. That yields null here, so
                        // the event is skipped without a log entry.
                        val parsingResult: ParsingShareData? = try {
                            GsonBuilder().serializeNulls().create()
                                .fromJson(payload, object : TypeToken<ParsingShareData>() {}.type)
                        } catch (e: Exception) {
                            null
                        }
                        parsingResult?.apply {
                            try {
                                // The campaign key comes from the top-level campaignKey field, not
                                // from campaign.campaignKey. If the nested campaign object is
                                // absent, the title, description and posterUrl are all passed as
                                // null.
                                listener.onClickShareButton(
                                    shareData = IxmeRioPlayerShareData(
                                        campaign = IxmeRioPlayerShareCampaign(
                                            campaignKey = campaignKey,
                                            title = campaign?.title,
                                            description = campaign?.description,
                                            posterUrl = campaign?.posterUrl
                                        ),
                                        shareUrl = shareUrl
                                    )
                                )
                            } catch (e: Exception) {
                                // This inner catch logs exceptions thrown while building the share
                                // data or inside the listener, so they stop at this case.
                                errorIxmeRioLog(e)
                            }
                        }
                    }

                    "PLAY_SOUND" -> {
                        val param = JSONObject(payload)
                        val alias = param.getString("alias")
                        val url = param.getString("url")
                        listener.playSound(alias = alias, url = url)
                    }

                    "SET_PLAYBACK_SPEED" -> {
                        val param = JSONObject(payload)
                        // The rate is read as a double and narrowed to a float. For example,
                        // "rate": 1.5 becomes 1.5f.
                        listener.setPlaybackSpeed(param.getDouble("rate").toFloat())
                    }

                    "OPEN_DEEPLINK" -> {
                        val scheme = JSONObject(payload).getString("scheme")
                        // The "scheme" value is parsed as a full URI string and passed to
                        // openDeeplink as it is.
                        listener.openDeeplink(Uri.parse(scheme))
                    }

                    "SHOW_NATIVE_DEBUG" -> {

                    }

                    "ON_CHANGED_VIDEO_EXPANDED" -> {
                        val param = JSONObject(payload)
                        listener.onChangedVideoExpanded(param.getBoolean("videoExpanded"))
                    }

                    "STOP_SOUND" -> {
                        val param = JSONObject(payload)
                        listener.stopSound(param.getString("alias"))
                    }

                    "ON_CONFIG_RECEIVED" -> {
                        val param = JSONObject(payload)
                        listener.onConfigReceived(param.getString("videoAspectRatio"))
                    }

                    "ON_CHANGED_ACTIVITY_TYPE" -> {
                        // Gson leaves activityType null when the key is absent or null. That case
                        // is filtered out below, so onChangedActivityType only ever receives a
                        // non-null string.
                        val parsingResult: ParsingChangedActivityType? = try {
                            GsonBuilder().serializeNulls().create().fromJson(
                                payload,
                                object : TypeToken<ParsingChangedActivityType>() {}.type
                            )
                        } catch (e: Exception) {
                            null
                        }
                        parsingResult?.apply {
                            try {
                                if (activityType != null) {
                                    listener.onChangedActivityType(activityType)
                                }
                            } catch (e: Exception) {
                                errorIxmeRioLog(e)
                            }
                        }
                    }

                    "SET_SCREEN_ORIENTATION" -> {
                        val param = JSONObject(payload)
                        listener.setScreenOrientation(param.getString("orientation"))
                    }

                    "VIBRATE" -> {
                        val param = JSONObject(payload)
                        listener.vibrate(param.getString("type"))
                    }
                }
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }


    /**
     * Each remaining bridge method is named after the JavaScript call it answers and forwards one
     * action. Methods with nullable or numeric arguments pass them through unchanged unless noted
     * otherwise.
     */
    @JavascriptInterface
    fun SYSTEM_INIT() {
        webView.post {
            log(funcName = "SYSTEM_INIT")
            listener.videoInitialized()
        }
    }

    @JavascriptInterface
    fun SET_POSTER_URL(posterUrl: String?) {
        webView.post {
            // The string template turns a null posterUrl into the text null. A non-null value is
            // logged wrapped in single quotes.
            log(funcName = "SET_POSTER_URL", param = "${posterUrl?.let { "'${posterUrl}'" }}")
            listener.posterImageDownload(posterUrl = posterUrl)
        }
    }

    @JavascriptInterface
    fun SET_LIVE_STREAM_URL(streamUrl: String?) {
        webView.post {
            log(funcName = "SET_LIVE_STREAM_URL", param = streamUrl?.let { "'${streamUrl}'" } ?: "null")
            listener.setLiveStreamUrl(streamUrl = streamUrl)
        }
    }


    @JavascriptInterface
    fun PLAY_VIDEO() {
        webView.post {
            log(funcName = "PLAY_VIDEO")
            listener.playVideoByWeb()
        }
    }

    @JavascriptInterface
    fun PAUSE_VIDEO() {
        webView.post {
            log(funcName = "PAUSE_VIDEO")
            listener.pause()
        }
    }

    @JavascriptInterface
    fun RELOAD_VIDEO() {
        webView.post {
            log(funcName = "RELOAD_VIDEO")
            listener.reloadVideo()
        }
    }

    @JavascriptInterface
    fun NAVIGATION(location: String?) {
        webView.post {
            log(funcName = "NAVIGATION", param = location?.let { "'${location}'" } ?: "null")
            location?.let {
                // Surrounding whitespace is trimmed before the location reaches the listener. A
                // null location is logged but otherwise ignored.
                listener.navigation(it.trim())
            }
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(couponDownloadKey: String?) {
        webView.post {
            log(funcName = "DOWNLOAD_COUPON", param = couponDownloadKey ?: "null")
            // A null coupon key is logged but never reaches downloadCoupon.
            couponDownloadKey?.let {
                listener.downloadCoupon(it)
            }
        }
    }

    @JavascriptInterface
    fun CLOSE() {
        webView.post {
            log(funcName = "CLOSE")
            listener.close()
        }
    }

    @JavascriptInterface
    fun ENABLE_SWIPE_DOWN() {
        webView.post {
            log(funcName = "ENABLE_SWIPE_DOWN")
            listener.setSwipeDown(true)
        }
    }

    @JavascriptInterface
    fun DISABLE_SWIPE_DOWN() {
        webView.post {
            log(funcName = "DISABLE_SWIPE_DOWN")
            listener.setSwipeDown(false)
        }
    }

    @JavascriptInterface
    fun SET_IS_PLAYING_VIDEO(isPlayingVideo: Boolean) {
        webView.post {
            log(funcName = "SET_IS_PLAYING_VIDEO", param = isPlayingVideo.toString())
            listener.setIsPlayingVideo(isPlayingVideo = isPlayingVideo)
        }
    }

    /**
     * This method does not post because the version string has to be returned to the JavaScript
     * caller directly. So log and libraryVersionName run on the bridge thread rather than the UI
     * thread.
     */
    @JavascriptInterface
    fun GET_SDK_VERSION(): String {
        log(funcName = "GET_SDK_VERSION")
        return listener.libraryVersionName
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(currentTime: Float) {
        webView.post {
            log(funcName = "SET_VIDEO_CURRENT_TIME", param = currentTime.toString())
            listener.seekTo(timeInSeconds = currentTime)
        }
    }

    @JavascriptInterface
    fun ENTER_PIP() {
        webView.post {
            log(funcName = "ENTER_PIP")
            listener.onPIPClicked()
        }
    }

    @JavascriptInterface
    fun SHOW_CHAT_INPUT() {
        webView.post {
            // Unit is passed because showChatInput is typed as a function of one Unit argument,
            // which lets the same field hold either the throttled wrapper or the plain lambda.
            showChatInput(Unit)
        }
    }

    @JavascriptInterface
    fun WRITTEN(elCount: Int) {
        webView.post {
            log("WRITTEN", "$elCount")
            listener.written(elCount = elCount)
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
    fun CUSTOM_ACTION(payload: String) {
        webView.post {
            log("CUSTOM_ACTION", payload)
            // Invalid JSON is logged and the call is dropped, so customAction only ever receives a
            // parsed object.
            val param = try {
                JSONObject(payload)
            } catch (e: Exception) {
                errorIxmeRioLog(e)
                return@post
            }
            listener.customAction(param)
        }
    }

    @JavascriptInterface
    fun ON_CAMPAIGN_STATUS_CHANGED(payload: String) {
        webView.post {
            log("ON_CAMPAIGN_STATUS_CHANGED", payload)
            listener.onCampaignStatusChanged(payload)
        }
    }

    @JavascriptInterface
    fun ERROR(errorCode: String, errorMessage: String) {
        webView.post {
            log("ERROR", "$errorCode, $errorMessage")
            // The error is forwarded only when the code parses as an Int. For example, "404"
            // becomes 404, while "E1" is logged and then dropped.
            errorCode.toIntOrNull()?.let {
                listener.error(
                    IxmeRioCommonError(
                        it,
                        errorMessage
                    )
                )
            }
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
     * Builds text of the form JavascriptInterface.name(param) and sends it both to the SDK debug
     * log and to listener.webLogCallback. For example, WRITTEN(3) produces
     * "JavascriptInterface.WRITTEN(3)".
     */
    private fun log(funcName: String, param: String = "") {
        "JavascriptInterface.$funcName($param)".let {
            debugIxmeRioLog(it)
            listener.webLogCallback(it)
        }
    }


    @Keep
    private data class ParsingChangedActivityType(
        val activityType: String?
    )

    /**
     * Every field is nullable because Gson leaves a field null when its key is missing from the
     * payload.
     */
    @Keep
    private data class ParsingShareData(
        val campaign: ParsingShareCampaign?,
        val campaignKey: String?,
        val shareUrl: String?,
    )

    @Keep
    private data class ParsingShareCampaign(
        val campaignKey: String?,
        val title: String?,
        val description: String?,
        val posterUrl: String?,
    )

    companion object {
        /**
         * This is the metadata.type value that routes an event to onReceivedCommand instead of the
         * built-in handlers.
         */
        private const val USER_IMPLEMENTS_CALLBACK = "USER_IMPLEMENTS_CALLBACK"
    }
}
