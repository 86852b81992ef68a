package cloud.ixmerio.sdk.webrtc

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.webrtc.IxmeRioEglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

/**
 * The EGL renderer of a TextureView: draws on the view's surface texture while it exists, and
 * tells the renderer events of the first frame and of each change of the frame's size/rotation.
 */
class TextureEglRenderer(
    name: String,
    private val rendererEvents: RendererCommon.RendererEvents?,
) : IxmeRioEglRenderer(name), TextureView.SurfaceTextureListener {

    private val layoutLock = Any()
    private var isFirstFrameRendered = false
    private var frameWidth = 0
    private var frameHeight = 0
    private var frameRotation = 0

    override fun onFrame(frame: VideoFrame) {
        synchronized(layoutLock) {
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true
                rendererEvents?.onFirstFrameRendered()
            }
            if (frameWidth != frame.buffer.width || frameHeight != frame.buffer.height || frameRotation != frame.rotation) {
                frameWidth = frame.buffer.width
                frameHeight = frame.buffer.height
                frameRotation = frame.rotation
                rendererEvents?.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation)
            }
        }
        super.onFrame(frame)
    }

    override fun clearImage() {
        synchronized(layoutLock) { isFirstFrameRendered = false }
        super.clearImage()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        createEglSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releaseEglSurface(null)
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
