/*
 * Sizes are tracked on the thread that delivers frames, before each frame goes to the base
 * renderer. Drawing targets an EGL surface that exists only between the texture's available and
 * destroyed callbacks.
 */
package cloud.ixmerio.sdk.webrtc

import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import org.webrtc.IxmeRioEglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

/**
 * The EGL renderer of IxmeRioTextureViewRenderer: renders into the TextureView's surface texture
 * while it exists, and reports the first frame and every change of the rotated frame size.
 */
class TextureEglRenderer(
    name: String,
    private val rendererEvents: RendererCommon.RendererEvents?
) : IxmeRioEglRenderer(name), TextureView.SurfaceTextureListener {
    private val layoutLock = Any()
    private var isFirstFrameRendered = false
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0
    private var frameRotation = 0

    override fun onFrame(frame: VideoFrame) {
        updateFrameDimensionsAndReportEvents(frame)
        super.onFrame(frame)
    }

    private fun updateFrameDimensionsAndReportEvents(frame: VideoFrame) {
        synchronized(layoutLock) {
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true
                rendererEvents?.onFirstFrameRendered()
            }
            // The starting zeros make a first frame of nonzero size report too. The check uses
            // rotated sizes, but the event gets the raw buffer size and rotation: a 640x480 buffer
            // at rotation 90 checks as 480x640 and reports 640, 480, 90.
            if (rotatedFrameWidth != frame.rotatedWidth || rotatedFrameHeight != frame.rotatedHeight || frameRotation != frame.rotation) {
                rendererEvents?.onFrameResolutionChanged(frame.buffer.width, frame.buffer.height, frame.rotation)
                rotatedFrameWidth = frame.rotatedWidth
                rotatedFrameHeight = frame.rotatedHeight
                frameRotation = frame.rotation
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        createEglSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The surface is released before the texture goes away.
        val completionLatch = CountDownLatch(1)
        releaseEglSurface { completionLatch.countDown() }
        // This blocks the callback thread until the release callback runs, so the texture is not
        // handed back while EGL can still draw into it.
        completionLatch.await()
        // Returning true lets the TextureView release the SurfaceTexture itself once this returns.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
