/*
 * Part of the org.webrtc stand-in (the vendor's libwebrtc build, with its own camera capturer, is
 * native and not served). A camera capturer that reads the camera list and characteristics from
 * the platform CameraManager, keeps one camera session (id, facing, zoom) on its camera thread and,
 * while capturing, hands the capturer observer blank frames of the requested size at the requested
 * rate (no camera image flows in the stand-in), with the camera events libwebrtc gives.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;

public class IxmeRioCameraCapturer implements CameraVideoCapturer {

    /** The open camera: its id, facing and zoom. */
    public class CameraSession {
        private final String cameraId;
        private final int facing;
        private float zoom = 1f;

        CameraSession(String cameraId) {
            this.cameraId = cameraId;
            Integer lensFacing = null;
            try {
                lensFacing = getLensFacing(cameraManager.getCameraCharacteristics(cameraId));
            } catch (CameraAccessException | IllegalArgumentException ignored) {
            }
            this.facing = lensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : lensFacing;
        }

        public String getCameraId() { return cameraId; }
        public int getFacing() { return facing; }
        public float getZoom() { return zoom; }

        public Integer getLensFacing(CameraCharacteristics characteristics) {
            return characteristics.get(CameraCharacteristics.LENS_FACING);
        }

        public Range<Float> getZoomRange(CameraCharacteristics characteristics) {
            if (Build.VERSION.SDK_INT >= 30) {
                Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (range != null) return range;
            }
            Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            return maxDigitalZoom == null ? null : new Range<>(1f, maxDigitalZoom);
        }

        public Range<Float> getZoomRange() {
            try {
                return getZoomRange(cameraManager.getCameraCharacteristics(cameraId));
            } catch (CameraAccessException | IllegalArgumentException e) {
                return null;
            }
        }

        /** Zoom is clamped to the camera's range (kept as asked when the camera reports none). */
        public void setZoom(float value) {
            Range<Float> range = getZoomRange();
            zoom = range == null ? value : range.clamp(value);
        }

        public void reopenCamera(String newCameraId) {
            cameraThreadHandler.post(() -> openSession(newCameraId));
        }
    }

    private final Context context;
    private final CameraManager cameraManager;
    private final CameraEventsHandler eventsHandler;
    private final HandlerThread cameraThread = new HandlerThread("IxmeRioCameraThread");
    private final Handler cameraThreadHandler;
    private String cameraName;
    private CameraSession cameraSession;
    private CapturerObserver capturerObserver;
    private int width;
    private int height;
    private int framerate;
    private boolean capturing;
    private boolean firstFrameReported;

    public IxmeRioCameraCapturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        cameraThread.start();
        cameraThreadHandler = new Handler(cameraThread.getLooper());
    }

    public CameraManager getCameraManager() { return cameraManager; }
    public CameraSession getCameraSession() { return cameraSession; }
    public Handler getCameraThreadHandler() { return cameraThreadHandler; }

    /**
     * The texture helper and application context are ignored, unlike libwebrtc's CameraCapturer,
     * which delivers its frames through that helper.
     */
    @Override public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override public void startCapture(int width, int height, int framerate) {
        if (capturerObserver == null) throw new IllegalStateException("startCapture called before initialize");
        this.width = width;
        this.height = height;
        this.framerate = Math.max(1, framerate);
        cameraThreadHandler.post(() -> {
            capturing = true;
            openSession(cameraName);
            capturerObserver.onCapturerStarted(cameraSession != null);
            if (cameraSession != null) cameraThreadHandler.post(frameTask);
        });
    }

    /**
     * The stop is only posted, so the observer hears onCapturerStopped after this returns;
     * libwebrtc's CameraCapturer waits for an opening session and reports the stop before
     * returning.
     */
    @Override public void stopCapture() {
        cameraThreadHandler.post(() -> {
            if (!capturing) return;
            capturing = false;
            cameraThreadHandler.removeCallbacks(frameTask);
            cameraSession = null;
            capturerObserver.onCapturerStopped();
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        });
    }

    /**
     * Only the stored size and rate change; libwebrtc's CameraCapturer stops and restarts capture
     * here, reopening the camera.
     */
    @Override public void changeCaptureFormat(int width, int height, int framerate) {
        cameraThreadHandler.post(() -> {
            this.width = width;
            this.height = height;
            this.framerate = Math.max(1, framerate);
        });
    }

    @Override public void dispose() {
        stopCapture();
        cameraThread.quitSafely();
    }

    @Override public boolean isScreencast() { return false; }

    /** Switches to the next camera of the other facing, as libwebrtc's CameraCapturer does. */
    @Override public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // Takes the next id in the camera list whatever its facing, wrapping to the first; unlike
        // libwebrtc's CameraCapturer, which refuses a switch while the camera is not running or
        // another switch is underway, this opens that camera even when not capturing.
        cameraThreadHandler.post(() -> {
            String[] ids;
            try {
                ids = cameraManager.getCameraIdList();
            } catch (CameraAccessException e) {
                ids = new String[0];
            }
            if (ids.length < 2) {
                if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            int index = 0;
            for (int i = 0; i < ids.length; i++) if (ids[i].equals(cameraName)) index = i;
            openSession(ids[(index + 1) % ids.length]);
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchDone(cameraSession != null && cameraSession.getFacing() == CameraCharacteristics.LENS_FACING_FRONT);
            }
        });
    }

    private void openSession(String id) {
        if (eventsHandler != null) eventsHandler.onCameraOpening(id);
        boolean known = false;
        try {
            for (String candidate : cameraManager.getCameraIdList()) known |= candidate.equals(id);
        } catch (CameraAccessException ignored) {
        }
        if (!known) {
            cameraSession = null;
            if (eventsHandler != null) eventsHandler.onCameraError("Unknown camera: " + id);
            return;
        }
        cameraName = id;
        cameraSession = new CameraSession(id);
        firstFrameReported = false;
    }

    private final Runnable frameTask = new Runnable() {
        @Override public void run() {
            if (!capturing || cameraSession == null) return;
            final int w = width;
            final int h = height;
            VideoFrame.Buffer buffer = new VideoFrame.Buffer() {
                @Override public int getWidth() { return w; }
                @Override public int getHeight() { return h; }
            };
            capturerObserver.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime()));
            if (!firstFrameReported) {
                firstFrameReported = true;
                if (eventsHandler != null) eventsHandler.onFirstFrameAvailable();
            }
            cameraThreadHandler.postDelayed(this, 1000L / framerate);
        }
    };
}
