package cloud.ixmerio.sdk

import android.view.TextureView
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the current video frame in the error image view.
 */
internal suspend fun IxmeRioPlayerPreview.showPlayerFrameAsErrorImage() {
    // Reads the frame on the main thread; if the surface isn't a TextureView or gives no bitmap,
    // nothing is shown.
    val bitmap = withContext(Dispatchers.Main) {
        (playerView.videoSurfaceView as? TextureView)?.getBitmap()
    } ?: return
    errorImageView.setImageBitmap(bitmap)
    errorImageView.visibility = View.VISIBLE
}
