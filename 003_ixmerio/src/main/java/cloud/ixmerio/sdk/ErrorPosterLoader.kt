/*
 * Decodes the error poster bitmap off the main thread on Dispatchers.Default, then shows it on the
 * activity's error image view. If the bitmap is null, the view is left as it was.
 */
package cloud.ixmerio.sdk

import android.graphics.Bitmap
import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioPlayerActivity.showErrorPoster() {
    val bitmap: Bitmap? = withContext(Dispatchers.Default){
        loadErrorPosterBitmap(this@showErrorPoster)
    }
    if(bitmap != null) {
        errorImageView.setImage(bitmap, viewModel.isLandscapeVideo())
        errorImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
        errorImageView.visibility = View.VISIBLE
    }
}
