/*
 * Pushes player, chat, coupon, network, safe-area and lifecycle events from the app into the
 * loaded page, each as a call to window.__receiveAppEvent with an event name and an optional
 * argument. Each public method builds a script string, serializing any payload with Gson or
 * org.json, then hands it to one of two posting paths. The overridden evaluateJavascript also logs
 * the script and reports it to evaluateLogListener; evaluateJavascriptWithoutLog does neither.
 * Command-style events are wrapped as a command and payload envelope under SEND_COMMAND_MESSAGE.
 * Every script's result is ignored.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.ValueCallback
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import cloud.ixmerio.sdk.IxmeRioPlayerCouponPopupResultAlertType
import cloud.ixmerio.sdk.IxmeRioPlayerCouponPopupStatus
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkType
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

open class IxmeRioBasePlayerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioBaseWebView(context, attrs, defStyleAttr) {

    /**
     * Called with each script that goes through the logged evaluateJavascript path, inside the
     * posted runnable, so on the view's thread; scripts sent through evaluateJavascriptWithoutLog
     * never reach it.
     */
    var evaluateLogListener: ((log: String) -> Unit)? = null

    /**
     * Calls the superclass directly, skipping this class's override, so neither the debug log nor
     * the listener fires; it is used for the frequent time and metadata updates.
     */
    private fun evaluateJavascriptWithoutLog(script: String, resultCallback: ValueCallback<String>?) {
        this.post{
            super.evaluateJavascript(script, resultCallback)
        }
    }

    /**
     * The reified type token keeps generic arguments such as List<X> at runtime for Gson; any
     * parse failure returns null instead of throwing.
     */
    private inline fun <reified T> fromJson(json: String): T? {
        return try {
            val gson = GsonBuilder().serializeNulls().create()
            val result: T? = gson.fromJson(json, object : TypeToken<T>(){}.type)
            result
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Copies the top-level keys of a JSON object into an insertion-ordered map, keeping nested
     * values as org.json objects; null, malformed or non-object input gives an empty map, and
     * {"instantly":true} gives instantly=true.
     */
    private fun toMap(json: String?): Map<String, Any?> {
        // Early return if input is null
        if (json == null) return emptyMap()
        
        return try {
            val jsonObject = JSONObject(json)
            val map = LinkedHashMap<String, Any?>()
            jsonObject.keys().forEach { key ->
                map[key] = jsonObject.opt(key)
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Posting queues every script on the view's message queue, so scripts run in call order from
     * any thread; the log and listener fire once the script is handed over, not when it finishes.
     */
    override fun evaluateJavascript(
        script: String,
        resultCallback: ValueCallback<String>?
    ) {
        this.post{
            super.evaluateJavascript(script, resultCallback)
            debugIxmeRioLog(script)
            evaluateLogListener?.invoke(script)
        }
    }

    fun videoInitialized() {
        this.evaluateJavascript("window.__receiveAppEvent('VIDEO_INITIALIZED');") { _ -> }
    }


    fun downKeyboard() {
        this.evaluateJavascript("window.__receiveAppEvent('DOWN_KEYBOARD');") { _ -> }
    }


    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        this.evaluateJavascript("window.__receiveAppEvent('ON_PIP_MODE_CHANGED', $isInPictureInPictureMode);") { _ -> }
    }

    /**
     * The Float is interpolated with its toString, so 12.5f becomes the JS number 12.5.
     */
    fun onVideoDurationChanged(duration: Float) {
        this.evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);") { _ -> }
    }

    fun onVideoTimeUpdated(sec: Float) {
        this.evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $sec);") { _ -> }
    }

    fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        this.evaluateJavascript("window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlayingVideo);") { _ -> }
    }

    fun reloadBtn(isReloadBtn: Boolean) {
        this.evaluateJavascript("window.__receiveAppEvent('RELOAD_BTN', $isReloadBtn);") { _ -> }
    }

    fun hiddenChatInput() {
        this.evaluateJavascript("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');") { _ -> }
    }

    /**
     * Gson escapes quotes and control characters, so "hi" becomes the object literal
     * {"message":"hi"} rather than raw text spliced into the script.
     */
    fun write(message: String) {
        val wrapped = ChartWriteWrapped(message)
        val json = Gson().toJson(wrapped)
        this.evaluateJavascript("window.__receiveAppEvent('WRITE', $json);") { _ -> }
    }

    /**
     * A height of 48 is sent as {"value":"48px"}.
     */
    fun setChatListMarginBottom(height: Int) {
        val json = Gson().toJson(ChatListMarginBottomWrapped("${height}px"))
        this.evaluateJavascript("window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', $json);") { _ -> }
    }

    fun completeDownloadCoupon(couponId: String) {
        // Quoted as a JS string literal so the id cannot break out of the script
        this.evaluateJavascript("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});") { _ -> }
    }

    /**
     * JSONObject.quote wraps the id in double quotes and escapes it, so a"b is sent as "a\"b".
     */
    fun completeCustomAction(id: String) {
        this.evaluateJavascript("window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});") { _ -> }
    }

    /**
     * The enum constant's name is sent, wrapped as {"capability":"<name>"}.
     */
    fun onChangedNetworkCapability(type: IxmeRioNetworkType) {
        val wrapped = ChangedNetworkCapabilityWrapped(type.name)
        val json = Gson().toJson(wrapped)
        this.evaluateJavascript("window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', $json);") { _ -> }
    }

    /**
     * message and alertType are left out entirely when null rather than sent as null. If a put
     * throws, the error is logged and the script is still sent with the keys added so far. For
     * example ("c1", true, null, SHOW, TOAST) sends coupon c1, success true, couponStatus SHOW and
     * alertType TOAST, with no message key.
     */
    fun couponDownloadResult(couponId: String, isDownloadSuccess: Boolean, message: String?, couponStatus: IxmeRioPlayerCouponPopupStatus, alertType: IxmeRioPlayerCouponPopupResultAlertType?) {
        val payloadJson = JSONObject()
        try {
            payloadJson.put("coupon", couponId)
            payloadJson.put("success", isDownloadSuccess)
            payloadJson.put(
                "couponStatus",
                when (couponStatus) {
                    IxmeRioPlayerCouponPopupStatus.SHOW -> "SHOW"
                    IxmeRioPlayerCouponPopupStatus.HIDE -> "HIDE"
                    IxmeRioPlayerCouponPopupStatus.KEEP -> "KEEP"
                }
            )
            if (message != null)
                payloadJson.put("message", message)
            if (alertType != null)
                payloadJson.put(
                    "alertType",
                    when (alertType) {
                        IxmeRioPlayerCouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRioPlayerCouponPopupResultAlertType.TOAST -> "TOAST"
                    }
                )
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        this.evaluateJavascript("window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', ${payloadJson});") { _ -> }

    }

    /**
     * Builds the same payload as couponDownloadResult, keyed by id instead of coupon and sent as
     * CUSTOM_ACTION_RESULT; isDownloadSuccess fills the success key.
     */
    fun customActionResult(id: String, isDownloadSuccess: Boolean, message: String?, couponStatus: IxmeRioPlayerCouponPopupStatus, alertType: IxmeRioPlayerCouponPopupResultAlertType?) {
        val payloadJson = JSONObject()
        try {
            payloadJson.put("id", id)
            payloadJson.put("success", isDownloadSuccess)
            payloadJson.put(
                "couponStatus",
                when (couponStatus) {
                    IxmeRioPlayerCouponPopupStatus.SHOW -> "SHOW"
                    IxmeRioPlayerCouponPopupStatus.HIDE -> "HIDE"
                    IxmeRioPlayerCouponPopupStatus.KEEP -> "KEEP"
                }
            )
            if (message != null)
                payloadJson.put("message", message)
            if (alertType != null)
                payloadJson.put(
                    "alertType",
                    when (alertType) {
                        IxmeRioPlayerCouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRioPlayerCouponPopupResultAlertType.TOAST -> "TOAST"
                    }
                )
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        this.evaluateJavascript("window.__receiveAppEvent('CUSTOM_ACTION_RESULT', ${payloadJson});") { _ -> }

    }

    /**
     * The string is inserted verbatim, so it must already be a valid JS expression; it goes out
     * unlogged like the time updates.
     */
    fun onVideoMetadataUpdated(json: String) {
        this.evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', ${json});") { _ -> }
    }

    fun onRTCMetadataUpdated(json: String) {
        this.evaluateJavascript("window.__receiveAppEvent('ON_RTC_METADATA_UPDATED', ${json});") { _ -> }
    }

    fun setVideoMute(isMuted: Boolean) {
        this.evaluateJavascript("window.__receiveAppEvent('SET_VIDEO_MUTE', ${isMuted});") { _ -> }
    }

    /**
     * JSONObject's toString yields the object literal inserted into the script.
     */
    fun onVideoError(jsonObject: JSONObject) {
        this.evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_ERROR', ${jsonObject});") { _ -> }
    }

    /**
     * The map is converted with the JSONObject(Map) constructor before being inserted.
     */
    fun onVideoError(payload: Map<String, Any?>) {
        this.evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_ERROR', ${JSONObject(payload)});") { _ -> }
    }

    /**
     * Sent as a command with an empty payload, {}.
     */
    fun onClickSystemBackButton() {
        sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON", emptyMap())
    }



    /**
     * The instant path runs PlayerActivateWrapped through Gson and toMap, so the payload becomes
     * {"instantly":true}; otherwise the payload is {}.
     */
    fun playerActivate(isInstantly: Boolean = false) {
        if (isInstantly) {
            val playerActivateWrapped = PlayerActivateWrapped(instantly = true)
            val strPayload = Gson().toJson(playerActivateWrapped)
            sendCommandMessage("PLAYER_ACTIVATE", toMap(strPayload))
        } else {
            sendCommandMessage("PLAYER_ACTIVATE", emptyMap<String, Any?>())
        }
    }
    fun playerDeactivate() {
        sendCommandMessage("PLAYER_DEACTIVATE", emptyMap())
    }
    /**
     * Wraps the command and payload as {"command":…,"payload":{…}}. org.json drops a key whose
     * value is null, so a null command omits the command key. If building the object throws, the
     * error is logged and nothing is sent.
     */
    fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("command", command)
            val payloadJsonObject = JSONObject(payload)
            jsonObject.put("payload", payloadJsonObject)
            sendCommandMessage(jsonObject)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * The string is inserted verbatim, so it must already be a serialized JSON object.
     */
    fun sendCommandMessage(json : String) {
        this.evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', ${json});") { _ -> }
    }

    fun sendCommandMessage(jsonObject : JSONObject) {
        this.evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', ${jsonObject});") { _ -> }
    }
    
    fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, rotation: Int) {
        val payloadJson = JSONObject()
        payloadJson.put("left", left)
        payloadJson.put("top", top)
        payloadJson.put("right", right)
        payloadJson.put("bottom", bottom)
        payloadJson.put("orientation", rotation)
        
        // Map을 활용한 활용 (기존 sendCommandMessage 오버로드 사용)
        val payloadMap = mapOf(
            "left" to left,
            "top" to top,
            "right" to right,
            "bottom" to bottom,
            "orientation" to rotation
        )
        
        // Only the map is sent, with rotation under the key orientation; for example (0, 24, 0,
        // 16, 1) gives payload left 0, top 24, right 0, bottom 16, orientation 1.
        sendCommandMessage("SET_SAFE_AREA_MARGIN", payloadMap)
    }

    /**
     * Only start, stop and destroy are forwarded; ON_CREATE, ON_RESUME, ON_PAUSE and ON_ANY return
     * without sending anything.
     */
    fun sendLifecycleState(event: Lifecycle.Event) {
        val status = when (event) {
            Lifecycle.Event.ON_START -> "ON_FOREGROUND"
            Lifecycle.Event.ON_STOP -> "ON_BACKGROUND"
            Lifecycle.Event.ON_DESTROY -> "ON_TERMINATED"
            else -> {
                return
            }
        }
        // The mapped status is itself the event name and is sent with no argument.
        this.evaluateJavascript("window.__receiveAppEvent('${status}');") { _ ->  }
    }

    @Keep
    private data class ChartWriteWrapped(
        val message: String?
    )

    @Keep
    private data class ChatListMarginBottomWrapped(
        val value: String
    )

    @Keep
    private data class ChangedNetworkCapabilityWrapped(
        val capability: String
    )

    @Keep
    private data class PlayerActivateWrapped(
        val instantly: Boolean = true
    )

}
