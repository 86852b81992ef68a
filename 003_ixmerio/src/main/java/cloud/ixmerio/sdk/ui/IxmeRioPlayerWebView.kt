/*
 * A WebView subclass that turns touch input into two gesture signals and pushes app-side events
 * into the loaded page. Touches pass through onTouchEvent: when canPinchInOut is set, a scale
 * detector drives a clamped accumulator that flips the pinch state between IN and OUT, notifying
 * the listener and logging the change, while a fling detector reports long downward swipes through
 * onSwipeDown. Each event method builds a script calling window.__receiveAppEvent with an event
 * name and an optional payload. The time and metadata updates skip the logging override; the other
 * event methods go through evaluateJavascript, which also logs the script and forwards it to
 * evaluateLogListener.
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
import cloud.ixmerio.sdk.IxmeRio.CouponPopupResultAlertType
import cloud.ixmerio.sdk.IxmeRio.CouponPopupStatus
import cloud.ixmerio.sdk.IxmeRioLog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkType
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import com.google.gson.Gson
import org.json.JSONObject
import kotlin.math.abs

/**
 * WebView for the IxmeRio player.
 * It extends IxmeRioBaseWebView and adds swipe and pinch gestures and the app events sent to the player page.
 */
class IxmeRioPlayerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioBaseWebView(context, attrs, defStyleAttr) {
    private val gestureDetector: GestureDetectorCompat
    /**
     * Starts at IN, so isResizeModeFit reads true until the first pinch that reaches the upper
     * bound.
     */
    private var _pinch = Pinch.IN
    private val scaleGestureDetector: ScaleGestureDetector
    private var pinchInOutListener: OnPinchInOutListener? = null

    /**
     * Calls the base class directly, which skips this class's debug log and evaluateLogListener.
     */
    private fun evaluateJavascriptWithoutLog(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
    }

    /**
     * Receives each script sent through the evaluateJavascript override, after it has been
     * dispatched.
     */
    var evaluateLogListener: ((script: String) -> Unit)? = null

    /**
     * While false, the scale detector never sees touches, so the pinch state cannot change;
     * swipe-down detection still runs.
     */
    var canPinchInOut = false

    var onSwipeDown: (() -> Unit)? = null

    val pinch: Pinch
        get() = _pinch

    val isResizeModeFit: Boolean
        get() = pinch == Pinch.IN

    fun setOnPinchInOutListener(listener: OnPinchInOutListener) {
        this.pinchInOutListener = listener
    }

    interface OnPinchInOutListener {
        fun onPinch(pinch: Pinch)
    }

    enum class Pinch {
        IN,
        OUT
    }

    init {
        gestureDetector = GestureDetectorCompat(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(
                    e1: MotionEvent,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    val dx = e2.x - e1.x
                    val dy = e2.y - e1.y

                    // Only downward, mostly vertical flings count: a drag from y=100 to y=450 with
                    // dx=50 gives dy=350, which passes if the vertical speed exceeds 40; an upward
                    // fling has negative dy and is ignored.
                    if (abs(dy) > abs(dx) && dy > 300 && abs(velocityY) > 40) {
                        onSwipeDown?.invoke()
                    }

                    // Returning false keeps the fling unconsumed, so onTouchEvent still falls
                    // through to the base WebView handling.
                    return false
                }
            }
        )
        scaleGestureDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Persists across gestures and is never reset; the first onScale clamps it up from
                // 0 to 0.1, which matches the initial IN state and so returns false.
                private var scaleFactor = 0f
                // The detector's factor already applied since the last handled event of this
                // gesture.
                private var lastFactor = 1f
                // Resetting here makes the first division in a new gesture use the detector's raw
                // factor.
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    lastFactor = 1f
                    return true
                }
                // Returning false lets the detector keep measuring against the span at gesture
                // start or at the last switch, so dividing by lastFactor isolates the new change.
                // Example from 0.1: detector factor 1.1 gives 0.11 with no switch; a later 1.2
                // gives 0.11*1.2/1.1 = 0.12, which switches to OUT.
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Clamped to [0.1, 0.12]; reaching either bound switches the pinch state.
                    scaleFactor = (scaleFactor * detector.scaleFactor / lastFactor).coerceAtMost(0.12f)
                        .coerceAtLeast(0.1f)
                    lastFactor = detector.scaleFactor
                    // Exact float comparison works because the coerce calls return the bound
                    // constants themselves.
                    if (scaleFactor == 0.1f) {
                        if (pinch !== Pinch.IN) {
                            // The listener is called before _pinch is updated, so reading pinch
                            // inside onPinch still returns the old state.
                            pinchInOutListener?.onPinch(Pinch.IN)
                            _pinch = Pinch.IN
                            // Returning true makes the detector take a new baseline, so the
                            // applied factor restarts at 1.
                            lastFactor = 1f
                            IxmeRio.log("pinch_zoom_in", IxmeRioLog.Feature.ACTION)
                            return true
                        }
                        // Already IN: the accumulator stays at the floor and the detector keeps
                        // its baseline.
                        return false
                    } else if (scaleFactor == 0.12f) {
                        if (pinch !== Pinch.OUT) {
                            pinchInOutListener?.onPinch(Pinch.OUT)
                            _pinch = Pinch.OUT
                            lastFactor = 1f
                            IxmeRio.log("pinch_zoom_out", IxmeRioLog.Feature.ACTION)
                            return true
                        }
                        return false
                    }
                    return false
                }
            }
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector's result is ignored. The swipe detector's result is combined with ||,
        // so the base WebView handling runs only when the gesture detector returns false.
        if (canPinchInOut) {
            scaleGestureDetector.onTouchEvent(event)
        }
        return (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event))
    }

    /**
     * The script is dispatched first, then logged and passed to the listener.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        debugIxmeRioLog(script)
        evaluateLogListener?.invoke(script)
    }

    fun videoInitialized() {
        evaluateJavascript("window.__receiveAppEvent('VIDEO_INITIALIZED');") {}
    }

    fun downKeyboard() {
        evaluateJavascript("window.__receiveAppEvent('DOWN_KEYBOARD');") {}
    }

    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        // Booleans and floats are interpolated as JavaScript literals through Kotlin's toString,
        // for example true or 12.5.
        evaluateJavascript("window.__receiveAppEvent('ON_PIP_MODE_CHANGED', $isInPictureInPictureMode);") {}
    }

    fun onVideoDurationChanged(duration: Float) {
        evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);") {}
    }

    fun onVideoTimeUpdated(sec: Float) {
        evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $sec);") {}
    }

    fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlayingVideo);") {}
    }

    fun reloadBtn(isReloadBtn: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('RELOAD_BTN', $isReloadBtn);") {}
    }

    fun hiddenChatInput() {
        evaluateJavascript("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');") {}
    }

    /**
     * The string is inserted unquoted, so it must already be a valid JavaScript expression such as
     * JSON text.
     */
    fun write(json: String) {
        evaluateJavascript("window.__receiveAppEvent('WRITE', $json);") {}
    }

    @Keep
    data class ChatListMarginBottomWrapped (
        val value: String,
    )

    fun setChatListMarginBottom(height: Int) {
        /**
         * A height of 48 produces {"value":"48px"}.
         */
        val json = Gson().toJson(ChatListMarginBottomWrapped("${height}px" ))
        evaluateJavascript("window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', $json);") {}
    }

    fun completeDownloadCoupon(couponId: String) {
        // JSONObject.quote wraps the id in double quotes and escapes it, so quotes or backslashes
        // in the id cannot break the script.
        evaluateJavascript("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});") {}
    }

    fun completeCustomAction(id: String) {
        evaluateJavascript("window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});") {}
    }

    @Keep
    data class ChangedNetworkCapabilityWrapped(
        val capability: String
    )

    fun onChangedNetworkCapability(type: IxmeRioNetworkType) {
        /**
         * The payload carries the enum constant's name under the key "capability".
         */
        val json = Gson().toJson(ChangedNetworkCapabilityWrapped(capability = type.name))
        evaluateJavascript("window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', $json);") {}
    }

    fun couponDownloadResult(
        couponId: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: CouponPopupStatus,
        alertType: CouponPopupResultAlertType?
    ) {
        // An exception from put is only logged, and the event is still sent with whatever fields
        // were added before it.
        val result = JSONObject()
        try {
            result.put("coupon", couponId)
            result.put("success", isDownloadSuccess)
            val couponStatusStr = when (couponStatus) {
                CouponPopupStatus.SHOW -> "SHOW"
                CouponPopupStatus.HIDE -> "HIDE"
                CouponPopupStatus.KEEP -> "KEEP"
            }

            result.put("couponStatus", couponStatusStr)
            // A null message or alertType leaves that key out of the object instead of sending
            // null.
            if (message != null) {
                result.put("message", message)
            }

            if(alertType != null) {
                val alertTypeStr = when (alertType) {
                    CouponPopupResultAlertType.ALERT -> "ALERT"
                    CouponPopupResultAlertType.TOAST -> "TOAST"
                }
                result.put("alertType", alertTypeStr)
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        // JSONObject's toString produces an object literal, which is inserted directly as the
        // second argument.
        evaluateJavascript("window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', $result);") {}
    }

    /**
     * Builds the same payload as couponDownloadResult, but under the key "id" and with the
     * CUSTOM_ACTION_RESULT event name.
     */
    fun customActionResult(
        id: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: CouponPopupStatus,
        alertType: CouponPopupResultAlertType?,
    ) {
        val result = JSONObject()
        try {
            result.put("id", id)
            result.put("success", isDownloadSuccess)
            val couponStatusStr = when (couponStatus) {
                CouponPopupStatus.SHOW -> "SHOW"
                CouponPopupStatus.HIDE -> "HIDE"
                CouponPopupStatus.KEEP -> "KEEP"
            }

            result.put("couponStatus", couponStatusStr)
            if (message != null) {
                result.put("message", message)
            }

            if(alertType != null) {
                val alertTypeStr = when (alertType) {
                    CouponPopupResultAlertType.ALERT -> "ALERT"
                    CouponPopupResultAlertType.TOAST -> "TOAST"
                }
                result.put("alertType", alertTypeStr)
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        evaluateJavascript("window.__receiveAppEvent('CUSTOM_ACTION_RESULT', $result);") {}
    }

    fun onVideoMetadataUpdated(json: String) {
        // Skips the logging path, as the time updates do.
        evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', $json);") {}
    }

    fun setVideoMute(isMuted: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('SET_VIDEO_MUTE', $isMuted);") {}
    }

    fun sendCommandMessage(json: String) {
        evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $json);") {}
    }

    /**
     * Relies on JSONObject's toString producing JSON text, the same as the String overload.
     */
    fun sendCommandMessage(jsonObject: JSONObject) {
        evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $jsonObject);") {}
    }

    /**
     * Only start, stop and destroy are forwarded; any other event returns without running a
     * script. ON_STOP, for example, sends the bare event 'ON_BACKGROUND' with no payload.
     */
    fun sendLifecycleState(event: Lifecycle.Event) {
        val json = when (event) {
            Lifecycle.Event.ON_START -> "ON_FOREGROUND"
            Lifecycle.Event.ON_STOP -> "ON_BACKGROUND"
            Lifecycle.Event.ON_DESTROY -> "ON_TERMINATED"
            else -> return
        }

        evaluateJavascript("window.__receiveAppEvent('$json');") {}
    }
}
