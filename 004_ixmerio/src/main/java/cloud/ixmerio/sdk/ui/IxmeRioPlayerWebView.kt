/*
 * A WebView that forwards native player and app events to the loaded page and turns touch gestures
 * into callbacks. Each bridge method builds a `window.__receiveAppEvent(...)` call with an event
 * name and an optional payload. The payload is a bare literal, caller-supplied JSON text, a quoted
 * string, or JSON built with Gson or JSONObject. The overridden evaluateJavascript logs each
 * script and reports it to evaluateLogListener, except the two calls that bypass it. Touch events
 * always reach the fling detector, which can fire onSwipeDown. When canPinchInOut is set they also
 * reach the scale detector, which flips the pinch state, notifies the pinch listener and sends an
 * analytics event.
 */
package cloud.ixmerio.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.webkit.ValueCallback
import androidx.annotation.Keep
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Lifecycle
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioLog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkType
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import com.google.gson.Gson
import org.json.JSONObject
import kotlin.math.abs

class IxmeRioPlayerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioBaseWebView(context, attrs, defStyleAttr) {

    /**
     * evaluateJavascript의 로그를 남기지 않습니다.
     */
    private fun evaluateJavascriptWithoutLog(script: String, resultCallback: ValueCallback<String>?){
        // Calls the base implementation directly, so the debug log and evaluateLogListener in the
        // overridden evaluateJavascript are skipped.
        super.evaluateJavascript(script,resultCallback)
    }
    private val gestureDetector = GestureDetectorCompat(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Without the starting event there is no displacement to measure, so the fling is
                // ignored.
                if (e1 == null) return false
                val deltaX = e2.x - e1.x
                val deltaY = e2.y - e1.y
                // Needs a mostly vertical, downward move of more than 300 px. For example, y from
                // 100 to 500 with a 50 px horizontal drift gives deltaY 400, which passes.
                if (abs(deltaY) > abs(deltaX) && deltaY > 300) {
                    if (abs(velocityY) > 40) {
                        onSwipeDown?.invoke()
                        // Returning false even after firing keeps the event unconsumed, so the
                        // WebView's own touch handling still runs.
                        return false
                    }
                }
                return false
            }
        })
    /**
     * Called from inside touch dispatch when a qualifying downward fling ends.
     */
    var onSwipeDown: (() -> Unit)? = null


    /**
     * Starts as IN and is changed only by the scale listener; outside code reads it through pinch.
     */
    internal var _pinch = Pinch.IN

    enum class Pinch {
        IN, OUT
    }

    val pinch: Pinch
        get() = _pinch

    /**
     * True while the pinch state is IN.
     */
    fun isResizeModeFit() = pinch == Pinch.IN

    /**
     * Receives the new state just before _pinch is updated; an unset listener is skipped.
     */
    internal var pinchInOutListener: OnPinchInOutListener? = null

    interface OnPinchInOutListener {
        fun onPinch(pinch: Pinch)
    }

    fun setOnPinchInOutListener(listener: OnPinchInOutListener) {
        this.pinchInOutListener = listener
    }

    // Pinch zoom in/out
    private val scaleGestureDetector =
        ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Starts at 0, so the first onScale multiplies 0 and clamps it to 0.1, the IN
                // bound.
                private var scaleFactor = 0f
                // The detector's factor already applied since the last handled event of this
                // gesture.
                private var lastFactor = 1f
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    lastFactor = 1f
                    return true
                }
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // The detector keeps its baseline while onScale returns false, so its factor
                    // is cumulative. Dividing by lastFactor applies only the change since the
                    // previous call.
                    scaleFactor *= detector.scaleFactor / lastFactor
                    lastFactor = detector.scaleFactor
                    // Clamped to 0.1 through 0.12, so a state change needs about a 20% span
                    // change. From 0.1, cumulative factors 1.1 and then 1.25 give 0.11 and then
                    // 0.125, which clamps to 0.12 and switches to OUT.
                    scaleFactor = 0.1f.coerceAtLeast(scaleFactor.coerceAtMost(0.12f))
                    // Exact float comparison works because the clamp returns the bound constants
                    // unchanged.
                    when(scaleFactor){
                        0.1f -> {
                            // Already IN, so nothing is reported; lastFactor keeps the detector's
                            // factor and accumulation continues.
                            if(pinch == Pinch.IN)return false
                            else {
                                pinchInOutListener?.onPinch(Pinch.IN)
                                _pinch = Pinch.IN
                                // Returning true makes the detector take a new baseline, so its
                                // next factor is relative to 1 again.
                                lastFactor = 1f
                                IxmeRio.sendEvent(context, "pinch_zoom_in", IxmeRioLog.Feature.ACTION)
                                return true
                            }
                        }
                        0.12f -> {
                            if(pinch == Pinch.OUT)return false
                            else {
                                pinchInOutListener?.onPinch(Pinch.OUT)
                                _pinch = Pinch.OUT
                                lastFactor = 1f
                                IxmeRio.sendEvent(context, "pinch_zoom_out", IxmeRioLog.Feature.ACTION)
                                return true
                            }
                        }
                        else -> {
                            // Between the bounds the event is left unhandled so the detector keeps
                            // accumulating.
                            return false
                        }
                    }
                }
            })

    /**
     * While false the scale detector never sees touches, so the pinch state cannot change.
     */
    var canPinchInOut = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // All three branches return the same result; the flag only decides whether the scale
        // detector is fed first. super.onTouchEvent runs only when the fling detector reports the
        // event unhandled.
        return if (canPinchInOut) {
            if (scaleGestureDetector.onTouchEvent(event)) {
                gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
            } else {
                gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
            }
        } else {
            gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
        }
    }

    /**
     * Receives every script sent through the overridden evaluateJavascript, after the WebView call
     * is issued.
     */
    var evaluateLogListener: ((String) -> Unit)? = null


    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        debugIxmeRioLog(script)
        evaluateLogListener?.invoke(script)
    }

    /**
     * This and the other bridge methods pass an empty result callback, so any value the page
     * returns is dropped.
     */
    fun videoInitialized() {
        evaluateJavascript(
            "window.__receiveAppEvent('VIDEO_INITIALIZED');",
        ) { }
    }

    fun downKeyboard() {
        evaluateJavascript(
            "window.__receiveAppEvent('DOWN_KEYBOARD');",
        ) { }
    }

    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        evaluateJavascript(
            "window.__receiveAppEvent('ON_PIP_MODE_CHANGED', ${isInPictureInPictureMode});",
        ) { }
    }

    fun onVideoDurationChanged(duration: Float) {
        // The Float is inserted through its string form, for example 12.5.
        evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);") { }
    }

    fun onVideoTimeUpdated(sec: Float) {
        // Sent without logging, like the metadata update.
        evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $sec);") { }
    }

    fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlayingVideo);") { }
    }

    fun reloadBtn(isReloadBtn: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('RELOAD_BTN', $isReloadBtn);") { }
    }

    fun hiddenChatInput() {
        evaluateJavascript("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');") { }
    }

    fun write(json: String) {
        // The text is inserted verbatim, so it must already be a valid JavaScript expression such
        // as a JSON object.
        evaluateJavascript("window.__receiveAppEvent('WRITE', $json);") { }
    }
    
    fun setChatListMarginBottom(height: Int) {
        // A height of 120 produces the payload {"value":"120px"}.
        val place = Gson().toJson(ChatListMarginBottomWrapped("${height}px"))
        evaluateJavascript("window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', $place);") { }
    }

    // id는 JS 문자열 리터럴로 이스케이프하여 전달합니다.
    fun completeDownloadCoupon(couponId: String) {
        evaluateJavascript("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});") { }
    }
    fun completeCustomAction(id: String) {
        // Quoted the same way as the coupon id.
        evaluateJavascript("window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});") { }
    }

    fun onChangedNetworkCapability(type: IxmeRioNetworkType) {
        // The payload is the enum constant's name wrapped as {"capability": name}.
        val wrapped = Gson().toJson(ChangedNetworkCapabilityWrapped(type.name))
        evaluateJavascript(
            "window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', $wrapped);",
        ) { }
    }

    /**
     * Kept from shrinking so Gson's reflective field name, and with it the JSON key, stays
     * "capability".
     */
    @Keep
    private data class ChangedNetworkCapabilityWrapped(val capability: String)

    // couponId: 다운로드 받은 couponId
    // isDownloadSuccess: 다운로드 성공 여부
    // message: 다운로드 시도 결과 메시지. null이 아닐 때만 전달됩니다.
    // couponStatus: 라이브 방송 중 쿠폰 팝업의 상태를 선택합니다.
    // alertType: 다운로드 시도 결과 메시지를 표시 할 alert type을 전달합니다.
    fun couponDownloadResult(
        couponId: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?,
    ) {
        val resultJson = JSONObject()
        /**
         * If a put fails, the error is logged and whatever fields were already added are still
         * sent.
         */
        try {
            resultJson.put("coupon", couponId)
            resultJson.put("success", isDownloadSuccess)
            val status = when (couponStatus) {
                IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
            }
            resultJson.put("couponStatus", status)
            if (message != null) {
                resultJson.put("message", message)
            }
            if (alertType != null) {
                val popupType = when (alertType) {
                    IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                    IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                }
                resultJson.put("alertType", popupType)
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        /**
         * For example {"coupon":"c1","success":true,"couponStatus":"SHOW"}; message and alertType
         * appear only when non-null.
         */
        evaluateJavascript("window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', $resultJson);") { }
    }

    /**
     * Builds the same shape as couponDownloadResult, but under the key "id" and the event
     * CUSTOM_ACTION_RESULT.
     */
    fun customActionResult(
        id: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?,
    ) {
        val resultJson = JSONObject()
        try {
            resultJson.put("id", id)
            resultJson.put("success", isDownloadSuccess)
            val status = when (couponStatus) {
                IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
            }
            resultJson.put("couponStatus", status)
            if (message != null) {
                resultJson.put("message", message)
            }
            if (alertType != null) {
                val popupType = when (alertType) {
                    IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                    IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                }
                resultJson.put("alertType", popupType)
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        evaluateJavascript("window.__receiveAppEvent('CUSTOM_ACTION_RESULT', $resultJson);") { }
    }
    fun onVideoMetadataUpdated(json: String) {
        // Passed verbatim as JSON and sent without logging.
        evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', $json);") { }
    }


    fun setVideoMute(isMuted: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('SET_VIDEO_MUTE', $isMuted);") { }
    }

    fun onVideoError(jsonObject: JSONObject) {
        // The JSONObject's string form supplies the payload.
        evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_ERROR', $jsonObject);") { }
    }

    /**
     * The String overload inserts text verbatim; the JSONObject overload below uses the object's
     * JSON string.
     */
    fun sendCommandMessage(json: String) {
        evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $json);") { }
    }
    fun sendCommandMessage(jsonObject: JSONObject) {
        evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $jsonObject);") { }
    }

    /**
     * Kept so Gson still writes the key "value".
     */
    @Keep
    private data class ChatListMarginBottomWrapped(val value: String)

    fun sendLifecycleState(event: Lifecycle.Event) {
        /**
         * Only start, stop and destroy map to a page event; every other lifecycle event returns
         * without sending anything.
         */
        val state = when (event) {
            Lifecycle.Event.ON_START -> "ON_FOREGROUND"
            Lifecycle.Event.ON_STOP -> "ON_BACKGROUND"
            Lifecycle.Event.ON_DESTROY -> "ON_TERMINATED"
            else -> return
        }
        /**
         * The mapped state itself is the event name, sent with no payload.
         */
        evaluateJavascript("window.__receiveAppEvent('${state}');") { }
    }

}
