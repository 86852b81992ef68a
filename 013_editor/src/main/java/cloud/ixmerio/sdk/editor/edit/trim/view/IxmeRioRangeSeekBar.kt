/*
 * The trim bar laid over the thumbnail strip: two handles (MIN and MAX) select a range of
 * milliseconds between minValue and maxValue, and a window of at least minCutTime stays between
 * them. Dragging a handle reports the new range with the touch phase, the handle and the handles'
 * x positions; dragging between the handles moves the playhead (the current-position listener).
 */
package cloud.ixmerio.sdk.editor.edit.trim.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import cloud.ixmerio.sdk.common.extension.toDp
import kotlin.math.abs

/**
 * minValue and maxValue are fixed for the bar's life; the selection starts as the whole range.
 */
@SuppressLint("ViewConstructor")
internal class IxmeRioRangeSeekBar(
    context: Context,
    private val minValue: Long,
    private val maxValue: Long,
) : View(context) {

    enum class Thumb { MIN, MAX }

    fun interface OnRangeSeekBarChangeListener {
        /**
         * pressedValueX and pressedValueY receive the x pixel positions of the MIN and MAX
         * handles, not the touch point; isMin repeats whether pressedThumb is MIN.
         */
        fun onRangeSeekBarValuesChanged(
            bar: IxmeRioRangeSeekBar, minValue: Long, maxValue: Long, action: Int,
            isMin: Boolean, pressedThumb: Thumb?, pressedValueX: Float, pressedValueY: Float,
        )
    }

    fun interface OnCurrentSeekBarChangeListener {
        fun onCurrentSeekBarChanged(action: Int, currentPosition: Long)
    }

    /**
     * The JvmName getters keep these properties' JVM getters from clashing with the explicit
     * getSelectedMinValue and getSelectedMaxValue functions below.
     */
    var selectedMinValue: Long = minValue
        @JvmName("selectedMinValue") get
        private set
    var selectedMaxValue: Long = maxValue
        @JvmName("selectedMaxValue") get
        private set

    /**
     * At 0 the two handles can meet.
     */
    private var minCutTime = 0L
    /** Whether a drag reports each move (the old editor sets it); when false only DOWN and UP are reported. */
    var isNotifyWhileDragging = true
    private var rangeListener: OnRangeSeekBarChangeListener? = null
    private var currentListener: OnCurrentSeekBarChangeListener? = null
    private var pressedThumb: Thumb? = null
    /**
     * The touch zone reaches twice this width on each side of a handle's edge.
     */
    private val handleWidth = 12.toDp(context).toFloat()
    private val trimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.toDp(context).toFloat() }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }

    fun getSelectedMinValue(): Long = selectedMinValue
    fun getSelectedMaxValue(): Long = selectedMaxValue

    /**
     * Clamps against the other handle but not minCutTime, and notifies no listener.
     */
    fun setSelectedMinValue(value: Long) {
        selectedMinValue = value.coerceIn(minValue, selectedMaxValue)
        invalidate()
    }

    fun setSelectedMaxValue(value: Long) {
        selectedMaxValue = value.coerceIn(selectedMinValue, maxValue)
        invalidate()
    }

    fun setMinCutTime(minCutTime: Long) {
        this.minCutTime = minCutTime
    }

    fun setTrimColor(color: Int) {
        trimPaint.color = color
        invalidate()
    }

    fun setHandleColor(color: Int) {
        handlePaint.color = color
        invalidate()
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener) {
        rangeListener = listener
    }

    fun setOnCurrentSeekBarChangeListener(listener: OnCurrentSeekBarChangeListener) {
        currentListener = listener
    }

    private fun valueToX(value: Long): Float {
        // An empty span gives 0 rather than dividing by zero. Example: range 0..10000 ms on a 1000
        // px bar puts 2500 at 250 px.
        val span = (maxValue - minValue).takeIf { it > 0 } ?: return 0f
        return (value - minValue) * width.toFloat() / span
    }

    private fun xToValue(x: Float): Long {
        // x is clamped to the bar, so a drag past either end maps to minValue or maxValue.
        if (width == 0) return minValue
        return minValue + ((x.coerceIn(0f, width.toFloat()) / width) * (maxValue - minValue)).toLong()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = valueToX(selectedMinValue)
        val right = valueToX(selectedMaxValue)
        canvas.drawRect(left, 0f, right, height.toFloat(), trimPaint)
        canvas.drawRect(left, 0f, left + handleWidth, height.toFloat(), handlePaint)
        canvas.drawRect(right - handleWidth, 0f, right, height.toFloat(), handlePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val left = valueToX(selectedMinValue)
                val right = valueToX(selectedMaxValue)
                // MIN is tested first, so when both handles lie within reach, for instance when
                // they sit close together, MIN is the one picked.
                pressedThumb = when {
                    abs(event.x - left) <= handleWidth * 2 -> Thumb.MIN
                    abs(event.x - right) <= handleWidth * 2 -> Thumb.MAX
                    else -> null
                }
            }
            MotionEvent.ACTION_MOVE -> when (pressedThumb) {
                // The cap comes before the floor, so with selectedMax 3000 and minCutTime 2000 MIN
                // stops at 1000, while minValue still wins if the cap falls below it.
                Thumb.MIN -> selectedMinValue = xToValue(event.x).coerceAtMost(selectedMaxValue - minCutTime).coerceAtLeast(minValue)
                Thumb.MAX -> selectedMaxValue = xToValue(event.x).coerceAtLeast(selectedMinValue + minCutTime).coerceAtMost(maxValue)
                null -> Unit
            }
        }
        // The local copy gives a stable value across the branches below.
        val thumb = pressedThumb
        if (thumb == null) {
            // With no handle pressed, every phase, DOWN included, goes to the playhead listener
            // with the time under the finger.
            currentListener?.onCurrentSeekBarChanged(event.actionMasked, xToValue(event.x))
        } else if (isNotifyWhileDragging || event.actionMasked != MotionEvent.ACTION_MOVE) {
            rangeListener?.onRangeSeekBarValuesChanged(
                this, selectedMinValue, selectedMaxValue, event.actionMasked, thumb == Thumb.MIN, thumb,
                valueToX(selectedMinValue), valueToX(selectedMaxValue)
            )
        }
        // Cleared only after the report, so the UP report still names the handle.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) pressedThumb = null
        invalidate()
        return true
    }
}
