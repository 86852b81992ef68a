/*
 * Provides a WebView for a player page that turns native player and app state into JavaScript
 * calls and turns touch input into pinch and swipe-down callbacks. Every outbound message calls
 * window.__receiveAppEvent with an event name and, for most, one literal or JSON argument. That
 * call goes through evaluateJavascript, which also logs the script and passes it to an optional
 * listener; frequent updates use a variant that skips both. Touches reach onTouchEvent, which
 * feeds a scale detector (only while pinching is enabled) and a fling detector. These update the
 * shared pinch mode and fire whichever listener, swipe callback and analytics event are
 * registered; unset callbacks are skipped.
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
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    IxmeRioBaseWebView(context, attrs, defStyleAttr) {
    /**
     * Detects a downward swipe from fling events and calls onSwipeDown if one is set.
     */
    private val gestureDetector: GestureDetectorCompat = GestureDetectorCompat(context,
        object : GestureDetector.SimpleOnGestureListener() {

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // With no recorded start event there is no distance to measure, so no swipe is
                // reported.
                if (e1 == null)
                    return false
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x

                // Vertical movement must dominate, then pass both thresholds. For example, a drag
                // from y=100 to y=450 with 50 px of sideways movement gives diffY=350 > 300, so it
                // fires if |velocityY| > 40.
                if (abs(diffY) > abs(diffX)) {
                    if ((diffY > SWIPE_THRESHOLD) && (abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
                        onSwipeDown?.invoke()
                    }
                }
                // Returns false even after a swipe, so the event is not consumed by the detector
                // and onTouchEvent still passes it on to the WebView.
                return false
            }
        })

    private var onSwipeDown: (() -> Unit)? = null

    /**
     * Current resize mode, starting at IN; only the scale listener changes it, and isResizeModeFit
     * reads it.
     */
    var pinch: Pinch = Pinch.IN
        private set

    private val scaleGestureDetector =
        ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Accumulated scale, clamped to [min, max]. Starting at 0, the first onScale gives 0 ×
            // ratio = 0, which is clamped up to min, so a gesture starts from the IN bound.
            private var scaleFactor: Float = 0f
            // The detector's factor already applied since the last handled event of this gesture.
            private var lastFactor = 1f
            // Returning true accepts the gesture, and resetting lastFactor makes the first ratio
            // of each gesture relative to 1.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                lastFactor = 1f
                return true
            }
            // The bounds are 0.1 and 0.12, so from min a spread of about 20% reaches max. For
            // example, 0.1 × 1.25 = 0.125 clamps to 0.12 and switches to OUT; a pinch back down to
            // 0.1 switches to IN.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val min = 0.1f
                val max = .12f
                // Clamp the accumulated scale; reaching either bound switches the pinch mode.
                scaleFactor *= detector.scaleFactor / lastFactor
                // Remembered so the next call multiplies only by the change since this event.
                lastFactor = detector.scaleFactor
                scaleFactor = scaleFactor.coerceAtMost(max).coerceAtLeast(min)

                when (scaleFactor) {
                    min -> {
                        // Already IN: returning false leaves the event unhandled, so the detector
                        // keeps accumulating the scale factor instead of starting from this event.
                        if (pinch == Pinch.IN)
                            return false

                        pinchInOutListener?.onPinch(Pinch.IN)
                        pinch = Pinch.IN
                        // The event is handled and the detector starts its factor again from 1, so
                        // lastFactor must match that.
                        lastFactor = 1f
                        IxmeRio.sendEvent(context, "pinch_zoom_in", IxmeRioLog.Feature.ACTION)

                        return true
                    }
                    max -> {
                        if (pinch == Pinch.OUT)
                            return false

                        pinchInOutListener?.onPinch(Pinch.OUT)
                        pinch = Pinch.OUT
                        // Reset for the same reason as in the IN branch.
                        lastFactor = 1f
                        IxmeRio.sendEvent(context, "pinch_zoom_out", IxmeRioLog.Feature.ACTION)

                        return true
                    }
                    else -> return false
                }
            }
        })
    private var pinchInOutListener: OnPinchInOutListener? = null

    /**
     * Stays false until setCanPinchInOut enables it; until then the scale detector never sees
     * touch events.
     */
    private var canPinchInOut = false

    private var evaluateLogListener: ((String) -> Unit)? = null

    /**
     * True when the pinch mode is IN.
     */
    fun isResizeModeFit() = pinch == Pinch.IN

    fun setOnPinchInOutListener(listener: OnPinchInOutListener) {
        pinchInOutListener = listener
    }

    fun setOnSwipeDown(onSwipeDown: (() -> Unit)?) {
        this.onSwipeDown = onSwipeDown
    }

    fun setCanPinchInOut(canPinchInOut: Boolean) {
        this.canPinchInOut = canPinchInOut
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Because of short-circuiting, the scale detector runs only when canPinchInOut is true. In
        // every case the result comes from the fling detector or, failing that, the WebView's own
        // handling.
        if (canPinchInOut && !scaleGestureDetector.onTouchEvent(event)) {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
        } else {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
        }
    }

    interface OnPinchInOutListener {
        fun onPinch(pinch: Pinch)
    }

    enum class Pinch {
        IN, OUT
    }

    fun getEvaluateLogListener(): ((String) -> Unit)? {
        return evaluateLogListener
    }

    fun setEvaluateLogListener(evaluateLogListener: ((String) -> Unit)?) {
        this.evaluateLogListener = evaluateLogListener
    }

    /**
     * Every logged script goes through here: it runs in the page, then goes to the debug log and
     * to the evaluate-log listener if one is set.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        debugIxmeRioLog(script)
        evaluateLogListener?.invoke(script)
    }


    /**
     * Runs the script without the debug log or the evaluate-log listener. The time and metadata
     * updates below use it.
     */
    internal fun evaluateJavascriptWithoutLog(
        script: String,
        resultCallback: ValueCallback<String>?
    ) {
        super.evaluateJavascript(script, resultCallback)
    }

    fun videoInitialized() {
        evaluateJavascript("window.__receiveAppEvent('VIDEO_INITIALIZED');") {
        }
    }

    fun downKeyboard() {
        evaluateJavascript("window.__receiveAppEvent('DOWN_KEYBOARD');") {
        }
    }

    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        evaluateJavascript(
            "window.__receiveAppEvent('ON_PIP_MODE_CHANGED', $isInPictureInPictureMode);"
        ) {
        }
    }

    fun onVideoDurationChanged(duration: Float) {
        evaluateJavascript("window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);") {
        }
    }

    fun onVideoTimeUpdated(sec: Float) {
        evaluateJavascriptWithoutLog(
            "window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $sec);"
        ) {
        }
    }

    fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        evaluateJavascript(
            "window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlayingVideo);"
        ) {
        }
    }

    fun reloadBtn(isReloadBtn: Boolean) {
        evaluateJavascript(
            "window.__receiveAppEvent('RELOAD_BTN', $isReloadBtn);"
        ) {
        }
    }

    fun hiddenChatInput() {
        evaluateJavascript(
            "window.__receiveAppEvent('HIDDEN_CHAT_INPUT');"
        ) {
        }
    }

    /**
     * The string is inserted into the script verbatim, so it must already be a valid JavaScript
     * expression, such as a JSON object.
     */
    fun write(json: String) {
        evaluateJavascript(
            "window.__receiveAppEvent('WRITE', $json);"
        ) {
        }
    }

    @Keep
    private data class ChatListMarginBottomWrapped(val value: String)

    fun setChatListMarginBottom(height: Int) {
        /**
         * The height becomes a CSS pixel string inside a JSON object: 48 is sent as
         * {"value":"48px"}.
         */
        val jsonToSend = Gson().toJson(ChatListMarginBottomWrapped("$height" + "px"))
        evaluateJavascript(
            "window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', $jsonToSend);"
        ) {

        }
    }

    fun completeDownloadCoupon(couponId: String) {
        // JSONObject.quote turns the id into a quoted, escaped JSON string literal, so quotes
        // inside the id do not end the argument early.
        evaluateJavascript(
            "window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});"
        ) {
        }
    }

    fun completeCustomAction(id: String) {
        evaluateJavascript(
            "window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});"
        ) {

        }
    }

    @Keep
    private data class ChangedNetworkCapabilityWrapped(val capability: String)

    fun onChangedNetworkCapability(type: IxmeRioNetworkType) {
        /**
         * Sends the enum constant's name, for example {"capability":"WIFI"} if that constant
         * exists.
         */
        val jsonToSend = Gson().toJson(ChangedNetworkCapabilityWrapped(type.name))
        evaluateJavascript(
            "window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', $jsonToSend);"
        ) {

        }
    }

    /**
     * Builds a JSON result with coupon, success and couponStatus, plus message and alertType only
     * when they are non-null, then passes it to the page.
     */
    fun couponDownloadResult(
        couponId: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        val result = JSONObject()
        try {
            result.put("coupon", couponId)
            result.put("success", isDownloadSuccess)
            result.put(
                "couponStatus", when (couponStatus) {
                    IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                    IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                    IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
                }
            )
            if (message != null)
                result.put("message", message)
            if (alertType != null)
                result.put(
                    "alertType", when (alertType) {
                        IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                    }
                )
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }

        // The JSONObject is inserted through its toString, which yields JSON text.
        evaluateJavascript(
            "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', $result);"
        ) {

        }
    }

    /**
     * Has the same shape as couponDownloadResult, but uses the key id and the event
     * CUSTOM_ACTION_RESULT. The parameter named isDownloadSuccess fills the success key.
     */
    fun customActionResult(
        id: String,
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        alertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        val result = JSONObject()
        try {
            result.put("id", id)
            result.put("success", isDownloadSuccess)
            result.put(
                "couponStatus", when (couponStatus) {
                    IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                    IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                    IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
                }
            )
            if (message != null)
                result.put("message", message)
            if (alertType != null)
                result.put(
                    "alertType", when (alertType) {
                        IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                    }
                )
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }

        evaluateJavascript(
            "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', $result);"
        ) {

        }
    }

    fun onRTCMetadataUpdated(json: String) {
        // The RTC metadata JSON is inserted verbatim and sent without logging, like
        // onVideoTimeUpdated.
        evaluateJavascriptWithoutLog("window.__receiveAppEvent('ON_RTC_METADATA_UPDATED', $json);") {}
    }

    fun onVideoMetadataUpdated(json: String) {
        evaluateJavascriptWithoutLog(
            "window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', $json);"
        ) {

        }
    }

    fun setVideoMute(isMuted: Boolean) {
        evaluateJavascript(
            "window.__receiveAppEvent('SET_VIDEO_MUTE', $isMuted);"
        ) {

        }
    }

    /**
     * The object is sent as its JSON text.
     */
    fun onVideoError(jsonObject: JSONObject) {
        evaluateJavascript(
            "window.__receiveAppEvent('ON_VIDEO_ERROR', $jsonObject);"
        ) {

        }
    }

    /**
     * The string is inserted verbatim; the overload below takes a JSONObject and sends its JSON
     * text instead.
     */
    fun sendCommandMessage(json: String) {
        evaluateJavascript(
            "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $json);"
        ) {

        }
    }

    fun sendCommandMessage(jsonObject: JSONObject) {
        evaluateJavascript(
            "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $jsonObject);"
        ) {

        }
    }

    fun sendLifecycleState(event: Lifecycle.Event) {
        // Maps only ON_START, ON_STOP and ON_DESTROY to page events. Any other lifecycle event
        // returns without sending anything.
        val name = when (event) {
            Lifecycle.Event.ON_START -> "ON_FOREGROUND"
            Lifecycle.Event.ON_STOP -> "ON_BACKGROUND"
            Lifecycle.Event.ON_DESTROY -> "ON_TERMINATED"
            else -> return
        }
        evaluateJavascript("window.__receiveAppEvent('$name');") {

        }

    }

    companion object {
        /**
         * Minimum downward travel, in pixels, for a fling to count as a swipe down.
         */
        private const val SWIPE_THRESHOLD = 300
        /**
         * Minimum vertical fling speed, in pixels per second, as reported by GestureDetector.
         */
        private const val SWIPE_VELOCITY_THRESHOLD = 40
    }


}
