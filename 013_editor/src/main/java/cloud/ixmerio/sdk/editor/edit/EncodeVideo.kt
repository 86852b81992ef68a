/*
 * Works out the output width and height from the crop rectangle and the video's rotation-aware
 * size. It then passes them to the view model's encoding, along with the trim range, the rounded
 * playback rate, the volume and an output file obtained off the main thread.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

internal suspend fun IxmeRioVideoEditorActivity.encodeVideo() {
    val cropRect = cropVideoView.getCropArea()
    // createOutputFile() may touch storage, so it runs on the IO dispatcher and this function suspends
    // until it returns.
    val outputFile = withContext(Dispatchers.IO) {
        createOutputFile()
    }
    // If video info is not loaded yet, the sizes fall back to 0; the crop branches then use the
    // crop size alone, while the uncropped branches pass 0.
    val w = viewModel.videoInfo.value?.width ?: 0
    val h = viewModel.videoInfo.value?.height ?: 0
    val deg = viewModel.videoInfo.value?.rotationDegrees ?: 0
    // Width and height swap for rotated videos; cropped sizes are rounded down to even values
    val targetWidth = if (isEnabledCrop) {
        // Example: a 1920x1080 video at 90 degrees with a 721-wide crop gives min(1080, 720) =
        // 720.
        if (w != 0)
            min(
                if (deg == 0 || deg == 180) w else h,
                cropRect.width - cropRect.width % 2
            )
        else
            cropRect.width - cropRect.width % 2
    } else {
        if (deg == 0 || deg == 180) w else h
    }
    val targetHeight = if (isEnabledCrop) {
        if (w != 0)
            min(
                if (deg == 0 || deg == 180) h else w,
                cropRect.height - cropRect.height % 2
            )
        else
            cropRect.height - cropRect.height % 2
    } else {
        if (deg == 0 || deg == 180) h else w
    }

    // The playback rate is rounded to two decimals, so 1.256 becomes 126 and then 1.26.
    viewModel.encoding(
        context = this,
        cropX = cropRect.x,
        cropY = cropRect.y,
        cropWidth = targetWidth,
        cropHeight = targetHeight,
        isEnabledCrop = isEnabledCrop,
        leftProgress,
        rightProgress,
        Math.round(currentPlaybackRate * 100).toDouble() / 100,
        volumeRate.toDouble(),
        outputFile
    )
}
