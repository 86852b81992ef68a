/*
 * Extends WebView with two touch-driven signals: a downward fling that invokes onSwipeDown, and,
 * while canPinchInOut is on, a pinch that toggles a two-state IN/OUT value and notifies a
 * listener. Every touch event goes first to a fling detector whose handler never consumes
 * anything, so the WebView's own scrolling and clicks still run. The scale detector is fed the
 * same events only while pinching is enabled. Scripts passed to evaluateJavascript are echoed to
 * evaluateLogListener after dispatch, while callSuperEvaluateJavascript runs a script without that
 * echo.
 */
package cloud.ixmerio.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.view.GestureDetectorCompat
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioLog
import kotlin.math.abs

class IxmeRioWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    interface OnPinchInOutListener {
        fun onPinchChanged(pinch: Pinch)
    }

    enum class Pinch {
        IN, OUT
    }

    /**
     * Off by default, so the scale detector receives no events until this is set.
     */
    var canPinchInOut = false

    fun setOnPinchInOutListener(listener: OnPinchInOutListener) {
        this.pinchListener = listener
    }

    var onSwipeDown: (() -> Unit)? = null
    private val gestureDetector: GestureDetectorCompat =
        GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                if (e1 == null || e2 == null) return false
                val result: Boolean
                val diffX: Float = e2.x - e1.x
                val diffY: Float = e2.y - e1.y
                // Only vertical-dominant downward flings count, in pixels: diffX 50, diffY 400 and
                // velocityY 900 fires onSwipeDown, but a 250-pixel drop does not.
                if (abs(diffY) > abs(diffX)) {
                    if (diffY > 300 && abs(velocityY) > 40) {
                        onSwipeDown?.invoke()
                    }
                }
                // Always false, so the fling is never consumed and super.onTouchEvent still
                // processes the event.
                result = false
                return result
            }
        })

    private var pinchListener: OnPinchInOutListener? = null
    /**
     * Starts as IN and changes only in the scale listener, which notifies only on an actual
     * switch.
     */
    var pinch: Pinch = Pinch.IN
        private set

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (canPinchInOut) {
            // This call is what feeds pinch tracking; its return value leads to the same dispatch
            // in both branches.
            if (scaleDetector.onTouchEvent(event)) {
                gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
            } else {
                gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
            }
        } else {
            gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Starts at 0, so the first onScale multiplies to 0 and is clamped up to 0.1.
        private var currentScale = 0.0f

        // Factor already applied since the last consumed event of this gesture.
        private var lastFactor = 1.0f

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            lastFactor = 1.0f
            return true
        }

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.run {
                // The detector keeps its previous span until onScale returns true, so scaleFactor
                // is cumulative since the last consumed event; dividing by lastFactor applies only
                // the new increment.
                currentScale *= scaleFactor / lastFactor
                lastFactor = scaleFactor
                // Clamped to [0.1, 0.120]; from 0.1, a cumulative factor of 1.2 reaches 0.12 and
                // switches to OUT.
                currentScale = 0.1f.coerceAtLeast(currentScale.coerceAtMost(0.120f))
                if (currentScale == 0.1f) {
                    // Returning false leaves the detector's factor accumulating, so further
                    // pinching in is absorbed by the clamp.
                    if (pinch == Pinch.IN) return false
                    pinchListener?.onPinchChanged(Pinch.IN)
                    pinch = Pinch.IN
                    // Returning true makes the detector restart its factor from 1, so lastFactor
                    // must match.
                    lastFactor = 1.0f
                    IxmeRio.log("pinch_zoom_in", IxmeRioLog.Feature.ACTION)
                    return true
                } else if (currentScale == 0.120f) {
                    if (pinch == Pinch.OUT) return false
                    pinchListener?.onPinchChanged(Pinch.OUT)
                    pinch = Pinch.OUT
                    lastFactor = 1.0f
                    IxmeRio.log("pinch_zoom_out", IxmeRioLog.Feature.ACTION)
                    return true
                }
            }
            return false
        }
    })

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        // The listener receives the script text after dispatch, not the evaluation result.
        evaluateLogListener?.invoke(script)
    }

    fun callSuperEvaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
    }

    var evaluateLogListener: ((script: String)->Unit)? = null

}
