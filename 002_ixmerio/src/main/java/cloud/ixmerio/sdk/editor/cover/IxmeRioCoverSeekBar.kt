/*
 * Draws a translucent mask over the view, leaving a rectangular window outlined by a white stroke
 * that follows the user's finger horizontally. Each touch moves the window's left edge so the
 * window is centred on the touch x, reports a 0..1 progress to the listener and redraws. When
 * camera roll mode is on or the view is disabled, the whole view is masked and no window is drawn.
 * The window position is stored without bounds and is clamped only when drawing.
 */
package cloud.ixmerio.sdk.editor.cover

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import cloud.ixmerio.sdk.common.extension.toDp
import kotlin.math.max
import kotlin.math.min

class IxmeRioCoverSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Corner radius of the outline, used only by the rounded branch in onDraw.
     */
    private var sliderRadius = 4.toDp(context).toFloat()
    private var listener: OnIxmeRioCoverSeekBarListener? = null
    private val strokeSize = 2.toDp(context).toFloat()
    private val rectWidth = 42.toDp(context).toFloat()
    /**
     * Reduced by the stroke so the outline runs from strokeSize/2 to rectHeight. With 2 px and 67
     * px that is 1 to 65.
     */
    private val rectHeight = (67.toDp(context) - strokeSize)
    /**
     * Left edge of the window, set from the last touch. It can go negative or past the right edge.
     */
    private var rectX = 0f
    private var rectY = 0f
    private val paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = strokeSize
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    /**
     * Changing the mode triggers a redraw, so the full mask or the window appears.
     */
    var isCameraRollMode: Boolean = false
        set(value) {
            invalidate()
            field = value
        }
    private val paintBackground = Paint().apply {
        color = Color.parseColor("#64000000")
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Here the window is hidden and the whole view is masked.
        if (isCameraRollMode || !isEnabled) {
            canvas.drawRect(
                0f,
                0f,
                measuredWidth.toFloat(),
                measuredHeight.toFloat(),
                paintBackground
            )
        } else {
            // left background
            canvas.drawRect(
                0f,
                0f,
                min(max(rectX, strokeSize / 2), measuredWidth - rectWidth),
                measuredHeight.toFloat(),
                paintBackground
            )

            //right background
            canvas.drawRect(
                rectWidth + min(
                    max(
                        rectX,
                        strokeSize / 2
                    ), measuredWidth - rectWidth - strokeSize / 2
                ),
                0f, measuredWidth.toFloat(), measuredHeight.toFloat(),
                paintBackground
            )

            // The window's left edge is clamped to strokeSize/2..width-rectWidth. Example with
            // width 300, rectWidth 42 and stroke 2: a touch at x=290 gives rectX=269, so the left
            // edge is 258 and the right edge is 42+min(269,257)=299.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                    min(max(rectX, strokeSize / 2), measuredWidth - rectWidth) + strokeSize / 2,
                    strokeSize / 2,
                    rectWidth + min(
                        max(
                            rectX,
                            strokeSize / 2
                        ), measuredWidth - rectWidth - strokeSize / 2
                    ),
                    strokeSize / 2 + rectHeight - strokeSize / 2,
                    sliderRadius,
                    sliderRadius,
                    paint
                )
            } else {
                // Draws the same bounds as the rounded branch with square corners and sliderRadius
                // unused. Its left edge is not shifted by half the stroke.
                canvas.drawRect(
                    min(max(rectX, strokeSize / 2), measuredWidth - rectWidth),
                    strokeSize / 2, rectWidth + min(
                        max(
                            rectX,
                            strokeSize / 2
                        ), measuredWidth - rectWidth - strokeSize / 2
                    ),
                    strokeSize / 2 + rectHeight - strokeSize / 2,
                    paint
                )
            }
        }
    }

    /**
     * Takes effect on the next redraw, since no invalidate is called here.
     */
    fun setSliderThumbColor(@ColorInt color: Int) {
        paint.color = color
    }

    fun setSliderThumbRadius(radius: Float) {
        sliderRadius = radius
    }

    fun setProgressListener(listener: OnIxmeRioCoverSeekBarListener) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val isMove = (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_MOVE)
        // Action 0 is ACTION_DOWN, so down, move and up all update the window. Other actions are
        // ignored.
        if (isEnabled && (isMove || event?.action == 0)) {
            // Progress is the touch x over the view width, e.g. x = 540 on a 1080 px view gives
            // 0.5; it is clamped to 0..1, so drags past either edge report the nearest end.
            listener?.onProgress(min(max((event?.x ?: 0f) / measuredWidth, 0f), 1f))
            // Centres the window on the touch x.
            rectX = (event?.x ?: 0f) - rectWidth / 2
            rectY = (event?.y ?: 0f) - rectHeight / 2
            invalidate()
        }
        // Returns true even when the view is disabled or the action is ignored.
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Redraws so onDraw switches between the full mask and the window.
        invalidate()
    }
}
