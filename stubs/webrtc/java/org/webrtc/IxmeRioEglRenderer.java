/*
 * Part of the org.webrtc stand-in (the vendor's libwebrtc build, with its own renderer, is native
 * and not served). The vendor's EglRenderer with an fps listener: it takes frames, honours pause /
 * fps reduction / surface presence, hands frame listeners a bitmap of the frame's size (blank: no
 * pixels flow in the stand-in) and reports the rendered frame rate once a second. No GL is used.
 */
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every step here runs on the caller's thread: frames, frame listener calls and the
 * surface-release callback. libwebrtc's EglRenderer hands frames and surface release to its own
 * render thread and notifies listeners there.
 */
public class IxmeRioEglRenderer implements VideoSink {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static final class FrameListenerAndParams {
        final FrameListener listener;
        final float scale;
        final RendererCommon.GlDrawer drawer;

        FrameListenerAndParams(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
            this.listener = listener;
            this.scale = scale;
            this.drawer = drawer;
        }
    }

    protected final String name;
    private final Object lock = new Object();
    private final List<FrameListenerAndParams> frameListeners = new ArrayList<>();
    private OnIxmeRioFpsListener onIxmeRioFpsListener;
    private RendererCommon.GlDrawer drawer;
    private EglBase eglBase;
    private Object surface;
    private boolean mirrorHorizontally;
    private boolean mirrorVertically;
    private float layoutAspectRatio;
    private long minRenderPeriodNs;
    private long nextFrameTimeNs;
    private long statisticsStartNs = -1;
    private int framesReceived;
    private int framesDropped;
    private int framesRendered;
    private int framesInPeriod;

    public IxmeRioEglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer, boolean usePresentationTimeStamp) {
        synchronized (lock) {
            if (eglBase != null) throw new IllegalStateException(name + "Already initialized");
            this.eglBase = EglBase.create(sharedContext, configAttributes);
            this.drawer = drawer;
        }
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        init(sharedContext, configAttributes, drawer, false);
    }

    public void createEglSurface(Surface surface) { synchronized (lock) { this.surface = surface; } }

    public void createEglSurface(SurfaceTexture surfaceTexture) { synchronized (lock) { this.surface = surfaceTexture; } }

    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (lock) { surface = null; }
        if (completionCallback != null) completionCallback.run();
    }

    public void release() {
        synchronized (lock) {
            if (eglBase == null) return;
            if (drawer != null) drawer.release();
            eglBase.release();
            eglBase = null;
            surface = null;
            frameListeners.clear();
        }
    }

    public OnIxmeRioFpsListener getOnIxmeRioFpsListener() { return onIxmeRioFpsListener; }
    public void setOnIxmeRioFpsListener(OnIxmeRioFpsListener listener) { this.onIxmeRioFpsListener = listener; }

    public void setMirror(boolean mirror) { synchronized (lock) { mirrorHorizontally = mirror; } }
    public void setMirrorVertically(boolean mirror) { synchronized (lock) { mirrorVertically = mirror; } }
    public boolean isMirror() { return mirrorHorizontally; }
    public boolean isMirrorVertically() { return mirrorVertically; }
    public void setLayoutAspectRatio(float layoutAspectRatio) { synchronized (lock) { this.layoutAspectRatio = layoutAspectRatio; } }
    public float getLayoutAspectRatio() { return layoutAspectRatio; }

    public void setFpsReduction(float fps) {
        synchronized (lock) {
            minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1_000_000_000L / fps);
            nextFrameTimeNs = System.nanoTime();
        }
    }

    public void disableFpsReduction() { setFpsReduction(Float.POSITIVE_INFINITY); }

    public void pauseVideo() { setFpsReduction(0); }

    public void addFrameListener(FrameListener listener, float scale) { addFrameListener(listener, scale, null); }

    public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawerParam) {
        synchronized (lock) { frameListeners.add(new FrameListenerAndParams(listener, scale, drawerParam)); }
    }

    public void removeFrameListener(FrameListener listener) {
        synchronized (lock) {
            Iterator<FrameListenerAndParams> it = frameListeners.iterator();
            while (it.hasNext()) if (it.next().listener == listener) it.remove();
        }
    }

    /** Clears the surface: nothing is drawn in the stand-in, only the next frame counts again. */
    public void clearImage() { }

    public int getFramesRendered() { return framesRendered; }
    public int getFramesDropped() { return framesDropped; }

    @Override
    public void onFrame(VideoFrame frame) {
        List<FrameListenerAndParams> listeners;
        float fps = -1;
        synchronized (lock) {
            framesReceived++;
            // In this stub, frame listeners still receive a frame when there is no surface.
            // libwebrtc's EglRenderer drops a frame that has no surface before any listener sees
            // it.
            if (eglBase == null || surface == null && frameListeners.isEmpty()) { framesDropped++; return; }
            long now = System.nanoTime();
            if (minRenderPeriodNs > 0) {
                if (minRenderPeriodNs == Long.MAX_VALUE || now < nextFrameTimeNs) { framesDropped++; return; }
                nextFrameTimeNs = Math.max(nextFrameTimeNs + minRenderPeriodNs, now);
            }
            framesRendered++;
            framesInPeriod++;
            if (statisticsStartNs < 0) statisticsStartNs = now;
            if (now - statisticsStartNs >= 1_000_000_000L) {
                fps = framesInPeriod * 1e9f / (now - statisticsStartNs);
                statisticsStartNs = now;
                framesInPeriod = 0;
            }
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        for (FrameListenerAndParams l : listeners) {
            int w = Math.max(1, (int) (frame.getRotatedWidth() * l.scale));
            int h = Math.max(1, (int) (frame.getRotatedHeight() * l.scale));
            l.listener.onFrame(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
        if (fps >= 0 && onIxmeRioFpsListener != null) onIxmeRioFpsListener.invoke(fps);
    }
}
