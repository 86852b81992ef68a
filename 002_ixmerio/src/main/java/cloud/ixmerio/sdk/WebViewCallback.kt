/*
 * Pushes native events into the page shown by an IxmeRioPlayerWebView by building JavaScript calls
 * of the form window.__receiveAppEvent('NAME', payload) and evaluating them with an empty result
 * callback. Each method maps one event to one fixed name. The payload is a Boolean or number
 * literal, raw JSON text passed in by the caller, a quoted string, or a JSONObject rendered with
 * toString. Time and metadata updates go through evaluateJavascriptWithoutLog and everything else
 * through evaluateJavascript. The class keeps no state besides the web view.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.Lifecycle

import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView

import org.json.JSONObject

//Kotlin -> Javascript로 이벤트를 보내는 함수들
class WebViewCallback(private val webView: IxmeRioPlayerWebView) {
    fun videoInitialized() {
        webView.evaluateJavascript("window.__receiveAppEvent('VIDEO_INITIALIZED');") {}
    }

    fun downKeyboard() {
        webView.evaluateJavascript("window.__receiveAppEvent('DOWN_KEYBOARD');") {}
    }

    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        // A Boolean interpolates as the JavaScript literal true or false.
        val command = "window.__receiveAppEvent('ON_PIP_MODE_CHANGED', $isInPictureInPictureMode);"
        webView.evaluateJavascript(command) {}
    }

    fun onVideoDurationChanged(duration: Float) {
        // A Float interpolates through toString, so 12.5f becomes 12.5.
        val command = "window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);"
        webView.evaluateJavascript(command) {}
    }

    fun onVideoTimeUpdated(sec: Float) {
        val command = "window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $sec);"
        // Sent without logging, unlike most events here.
        webView.evaluateJavascriptWithoutLog(command) {}
    }

    fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        val command = "window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlayingVideo);"
        webView.evaluateJavascript(command) {}
    }

    fun reloadBtn(isReloadBtn: Boolean) {
        val command = "window.__receiveAppEvent('RELOAD_BTN', $isReloadBtn);"
        webView.evaluateJavascript(command) {}
    }

    fun hiddenChatInput() {
        webView.evaluateJavascript("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');") {}
    }

    fun write(json: String) {
        // The text is inserted unescaped, so it must already be a valid JavaScript expression such
        // as a JSON object.
        val command = "window.__receiveAppEvent('WRITE', $json);"
        webView.evaluateJavascript(command) {}
    }

    fun setChatListMarginBottom(height: Int) {
        // A height of 120 produces {value: '120px'}.
        val command =
            "window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', {value: '${height}px'});"
        webView.evaluateJavascript(command) {}
    }

    fun completeDownloadCoupon(couponId: String) {
        // Quoted as a JS string literal so the id cannot break out of the call
        val command = "window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});"
        webView.evaluateJavascript(command) {}
    }

    fun completeCustomAction(id: String) {
        // Quoted as a JS string literal so the id cannot break out of the call
        val command = "window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});"
        webView.evaluateJavascript(command) {}
    }

    fun couponDownloadResult(
        couponId: String,
        isDownloadSuccess: Boolean,
        message: String,
        couponStatus: String,
        alertType: String
    ) {
        val jsonObject = JSONObject()
        // If a put throws, error(e) logs it and the command is still sent with whatever keys were
        // added before the failure.
        try {
            jsonObject.put("coupon", couponId)
            jsonObject.put("success", isDownloadSuccess)
            jsonObject.put("message", message)
            jsonObject.put("couponStatus", couponStatus)
            jsonObject.put("alertType", alertType)
        } catch (e: Exception) {
            error(e)
        }

        // JSONObject renders as JSON text, for example {"coupon":"c1","success":true,...}, which
        // JavaScript parses as an object literal.
        val command = "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', ${jsonObject});"
        webView.evaluateJavascript(command) {}
    }

    fun couponDownloadResult(
        couponId: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        // Unlike the String overload, a null message or alertType leaves its key out instead of
        // sending it.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("coupon", couponId)
            jsonObject.put("success", isDownloadSuccess)
            // As an expression, this when must cover every enum constant, so adding a constant
            // stops compilation until it is mapped here.
            jsonObject.put("couponStatus", when (couponStatus) {
                IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
            })
            message?.let { m ->
                jsonObject.put("message", m)
            }
            alertType?.let { a ->
                jsonObject.put("alertType", when (a) {
                    IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                    IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                })
            }
        } catch (e: Exception) {
            error(e)
        }

        val command = "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', ${jsonObject});"
        webView.evaluateJavascript(command) {}
    }


    /**
     * Same shape as couponDownloadResult, except the id goes under "id" and the event is
     * CUSTOM_ACTION_RESULT.
     */
    fun customActionResult(
        id: String,
        isDownloadSuccess: Boolean,
        message: String,
        couponStatus: String,
        alertType: String
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("id", id)
            jsonObject.put("success", isDownloadSuccess)
            jsonObject.put("message", message)
            jsonObject.put("couponStatus", couponStatus)
            jsonObject.put("alertType", alertType)
        } catch (e: Exception) {
            error(e)
        }

        val command = "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', ${jsonObject});"
        webView.evaluateJavascript(command) {}
    }

    fun customActionResult(
        id: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        // Enum mapping and null omission follow the matching couponDownloadResult overload.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("id", id)
            jsonObject.put("success", isDownloadSuccess)
            jsonObject.put("couponStatus", when (couponStatus) {
                IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
            })
            message?.let { m ->
                jsonObject.put("message", m)
            }
            alertType?.let { a ->
                jsonObject.put("alertType", when (a) {
                    IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                    IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                })
            }
        } catch (e: Exception) {
            error(e)
        }

        val command = "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', ${jsonObject});"
        webView.evaluateJavascript(command) {}

    }

    fun onVideoMetadataUpdated(json: String) {
        // Raw JSON text, sent without logging like time updates.
        val command = "window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', $json);"
        webView.evaluateJavascriptWithoutLog(command) {}
    }

    fun setVideoMute(isMuted: Boolean) {
        val command = "window.__receiveAppEvent('SET_VIDEO_MUTE', $isMuted);"
        webView.evaluateJavascript(command) {}
    }

    fun sendCommandMessage(json: String) {
        val command = "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $json);"
        webView.evaluateJavascript(command) {}
    }


    fun sendCommandMessage(jsonObject: JSONObject) {
        // Produces the same event as the String overload, with the object rendered by toString
        // instead of inserted raw.
        val command = "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $jsonObject);"
        webView.evaluateJavascript(command) {}
    }

    fun sendLifecycleState(event: Lifecycle.Event) {
        // Only ON_START, ON_STOP and ON_DESTROY reach the page, as ON_FOREGROUND, ON_BACKGROUND
        // and ON_TERMINATED. All other lifecycle events send nothing.
        when (event) {
            Lifecycle.Event.ON_START -> {
                webView.evaluateJavascript("window.__receiveAppEvent('ON_FOREGROUND');"){}
            }
            Lifecycle.Event.ON_STOP -> {
                webView.evaluateJavascript("window.__receiveAppEvent('ON_BACKGROUND');"){}
            }
            Lifecycle.Event.ON_DESTROY ->{
                webView.evaluateJavascript("window.__receiveAppEvent('ON_TERMINATED');"){}
            }
            else ->{ }
        }
    }
}
