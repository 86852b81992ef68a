/*
 * Loads the error bitmap on Dispatchers.Default, then shows it on the error image view, passing
 * whether the video is landscape; a null bitmap leaves the view unchanged.
 */
package cloud.ixmerio.sdk

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoViewActivity.showErrorImage() {
    withContext(Dispatchers.Default) {
        loadErrorBitmap(this@showErrorImage)
    }?.let { bitmap ->
        errorImageView.setImage(bitmap, presenter.isLandscapeVideo())
        errorImageView.visibility = View.VISIBLE
    }
}
