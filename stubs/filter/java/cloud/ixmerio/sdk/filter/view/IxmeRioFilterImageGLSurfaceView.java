/*
 * Stand-in for the SDK's GL image preview (a CGE-style GL filter engine that is not in the repo):
 * an ImageView that shows the bitmap without GL and without applying the filter on screen. The
 * "surface created" callback runs once the view is attached, as the GL surface's would.
 */
package cloud.ixmerio.sdk.filter.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

public class IxmeRioFilterImageGLSurfaceView extends AppCompatImageView {

    public enum DisplayMode {
        DISPLAY_SCALE_TO_FILL, DISPLAY_ASPECT_FILL, DISPLAY_ASPECT_FIT
    }

    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }

    private DisplayMode displayMode = DisplayMode.DISPLAY_SCALE_TO_FILL;
    private OnSurfaceCreatedCallback surfaceCreatedCallback;
    private String filterConfig = "";
    private float filterIntensity = 1f;

    public IxmeRioFilterImageGLSurfaceView(Context context) {
        this(context, null);
    }

    public IxmeRioFilterImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        switch (displayMode) {
            case DISPLAY_ASPECT_FILL:
                setScaleType(ScaleType.CENTER_CROP);
                break;
            case DISPLAY_ASPECT_FIT:
                setScaleType(ScaleType.FIT_CENTER);
                break;
            default:
                setScaleType(ScaleType.FIT_XY);
        }
    }

    public void setCornerRounded(float radius) {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        this.surfaceCreatedCallback = callback;
        if (isAttachedToWindow() && callback != null) callback.surfaceCreated();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This callback runs on the UI thread during attach, and setSurfaceCreatedCallback may
        // also call it at once. In a GLSurfaceView it would come from onSurfaceCreated on the GL
        // thread.
        if (surfaceCreatedCallback != null) surfaceCreatedCallback.surfaceCreated();
    }

    public void setFilterWithConfig(String config) {
        this.filterConfig = config == null ? "" : config;
    }

    public void setFilterIntensity(float intensity) {
        this.filterIntensity = intensity;
    }
}
