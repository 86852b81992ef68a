/*
 * Stand-in for libwebrtc's org.webrtc.SurfaceTextureHelper: owns the thread capture frames are
 * produced on (no GL texture exists in the stand-in).
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private int width;
    private int height;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Both overloads ignore the shared EGL context and no texture is made; libwebrtc builds its
     * EGL context and texture on the new thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext, boolean alignTimestamps) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() { return handler; }

    public void setTextureSize(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size must be positive");
        this.width = width;
        this.height = height;
    }

    public int getTextureWidth() { return width; }
    public int getTextureHeight() { return height; }

    public void dispose() { thread.quitSafely(); }
}
