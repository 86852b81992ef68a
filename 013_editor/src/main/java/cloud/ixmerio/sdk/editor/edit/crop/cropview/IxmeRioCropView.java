/*
 * The crop window's four edges live in the static IxmeRioEdge constants, shared with the code that
 * reads the crop. setBitmapRect and setFixedAspectRatio write fresh edges through
 * resetCropOverlayView, onDraw reads them, and a drag shifts all four by one clamped amount, so a
 * drag never changes the window's size. setInitialAttributeValues and the ratio setters do not
 * reset the window, so a new ratio shows only after a later setBitmapRect with a different rect or
 * a call to setFixedAspectRatio.
 */
package cloud.ixmerio.sdk.editor.edit.crop.cropview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop window drawn over a video or image: the area outside it is dimmed and its border drawn
 * in the crop colour. The window lies inside the bitmap rect (where the picture is shown); with a
 * fixed aspect ratio it is the largest window of that ratio, centred, else the whole picture.
 * Dragging moves the window (while crop is enabled); a tap goes to the listener. The edges are
 * kept in {@link IxmeRioEdge}.
 */
public class IxmeRioCropView extends View {

    /** Hears a tap on the crop window. */
    public interface Listener {
        void onClick();
    }

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty, so until a rect is set a reset puts the window at 0,0 with no size.
     */
    private Rect bitmapRect = new Rect();
    private boolean fixAspectRatio;
    /**
     * With ratios starting at 1 and the setters refusing values of 0 or less, the division in
     * resetCropOverlayView never divides by zero.
     */
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /**
     * Turns off both drawing and dragging, but taps still reach the listener.
     */
    private boolean enabledCrop = true;
    private Listener listener;
    /**
     * Moved to the latest point after each drag step, so every step's delta is counted from the
     * previous event, not from the first touch.
     */
    private float downX;
    private float downY;
    private boolean moved;

    public IxmeRioCropView(Context context) {
        this(context, null);
    }

    public IxmeRioCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x96000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        // 2dp converted to pixels with the screen density.
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * guidelines is ignored.
     */
    public void setInitialAttributeValues(int guidelines, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY) {
        this.fixAspectRatio = fixAspectRatio;
        setAspectRatioX(aspectRatioX);
        setAspectRatioY(aspectRatioY);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A new rect puts the crop window back to its starting place inside it. */
    public void setBitmapRect(Rect bitmapRect) {
        // The rect is copied, so later changes to the caller's object do not move the window; null
        // becomes an empty rect.
        Rect rect = bitmapRect == null ? new Rect() : new Rect(bitmapRect);
        // Setting an equal rect again, for example on a repeated layout pass, keeps the window
        // where the user dragged it.
        boolean changed = !rect.equals(this.bitmapRect);
        this.bitmapRect = rect;
        if (changed) resetCropOverlayView();
    }

    public Rect getBitmapRect() {
        return bitmapRect;
    }

    public boolean getEnabledCrop() {
        return enabledCrop;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropOverlayView();
    }

    public void setAspectRatioX(int aspectRatioX) {
        if (aspectRatioX > 0) this.aspectRatioX = aspectRatioX;
    }

    public void setAspectRatioY(int aspectRatioY) {
        if (aspectRatioY > 0) this.aspectRatioY = aspectRatioY;
    }

    public void setCropColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setEnabledCrop(boolean enabledCrop) {
        this.enabledCrop = enabledCrop;
        invalidate();
    }

    /** Puts the crop window back to its starting place inside the bitmap rect. */
    public void resetCropOverlayView() {
        float width = bitmapRect.width();
        float height = bitmapRect.height();
        // Example: a 1080x1920 rect at 1:1 gives 1080/1 = 1080 ≤ 1920, so the window is 1080x1080
        // with top offset (1920-1080)/2 = 420; a 1920x1080 rect at 9:16 gives 1920/0.5625 ≈ 3413 >
        // 1080, so width = 1080·0.5625 = 607.5.
        if (fixAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / ratio <= height) {
                height = width / ratio;
            } else {
                width = height * ratio;
            }
        }
        float left = bitmapRect.left + (bitmapRect.width() - width) / 2f;
        float top = bitmapRect.top + (bitmapRect.height() - height) / 2f;
        IxmeRioEdge.LEFT.setCoordinate(left);
        IxmeRioEdge.TOP.setCoordinate(top);
        IxmeRioEdge.RIGHT.setCoordinate(left + width);
        IxmeRioEdge.BOTTOM.setCoordinate(top + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabledCrop) return;
        float l = IxmeRioEdge.LEFT.getCoordinate(), t = IxmeRioEdge.TOP.getCoordinate();
        float r = IxmeRioEdge.RIGHT.getCoordinate(), b = IxmeRioEdge.BOTTOM.getCoordinate();
        // The top and bottom strips span the full width; the side strips cover only t to b, so no
        // area is dimmed twice.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, t, dimPaint);
        canvas.drawRect(bitmapRect.left, b, bitmapRect.right, bitmapRect.bottom, dimPaint);
        canvas.drawRect(bitmapRect.left, t, l, b, dimPaint);
        canvas.drawRect(r, t, bitmapRect.right, b, dimPaint);
        // The stroke is centred on the edges, so half of it lies over the dimmed area.
        canvas.drawRect(l, t, r, b, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                // Claiming DOWN is what lets MOVE and UP reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are taken without shifting anything and moved stays false, so lifting the
                // finger still counts as a tap.
                if (!enabledCrop) return true;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // An 8-pixel slop in raw pixels, not scaled by density, keeps small jitters as
                // taps.
                if (!moved && Math.abs(dx) < 8 && Math.abs(dy) < 8) return true;
                moved = true;
                // Each delta is held between the gap to the bitmap's edge on one side and on the
                // other: with the window at 100..700 inside 0..1080, dx may go from -100 to 380,
                // so 500 becomes 380.
                dx = Math.max(bitmapRect.left - IxmeRioEdge.LEFT.getCoordinate(), Math.min(dx, bitmapRect.right - IxmeRioEdge.RIGHT.getCoordinate()));
                dy = Math.max(bitmapRect.top - IxmeRioEdge.TOP.getCoordinate(), Math.min(dy, bitmapRect.bottom - IxmeRioEdge.BOTTOM.getCoordinate()));
                for (IxmeRioEdge edge : IxmeRioEdge.values()) {
                    boolean horizontal = edge == IxmeRioEdge.LEFT || edge == IxmeRioEdge.RIGHT;
                    edge.setCoordinate(edge.getCoordinate() + (horizontal ? dx : dy));
                }
                // The anchor moves to the finger even when the delta was clamped, so the part of
                // the move beyond the bitmap edge is dropped rather than stored up.
                downX = event.getX();
                downY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // CANCEL goes to the default branch, so a cancelled gesture never counts as a tap.
                if (!moved && listener != null) listener.onClick();
                return true;
            default:
                return false;
        }
    }
}
