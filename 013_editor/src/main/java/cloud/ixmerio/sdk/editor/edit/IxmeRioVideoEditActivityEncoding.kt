/*
 * Pauses playback, creates an empty MP4 named by timestamp in the cache directory on the IO
 * dispatcher, stores its FileProvider URI in encodeUri, then passes the crop, trim range, rate and
 * mute state to the view model's encoding. For example, a 721x405 crop is sent as 720x404.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.IxmeRioCommon
import androidx.core.content.FileProvider
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioVideoEditActivity.encodeCurrentCrop() {
    videoPause()

    val activity = this
    // Read before switching threads, so every crop value sent comes from the same moment.
    val cropArea = cropVideoView.cropArea

    val tempFile = withContext(Dispatchers.IO) {
        val file = File(
            IxmeRioCommon.getCacheDirectory(activity),
            "/${System.currentTimeMillis()}.mp4"
        )
        file.createNewFile()
        // The authority is the package name plus ".provider" and must match a declared
        // FileProvider, or getUriForFile throws.
        encodeUri = FileProvider.getUriForFile(
            activity,
            "${applicationContext.packageName}.provider",
            file
        )
        file
    }

    // Crop width and height are rounded down to even values
    viewModel.encoding(
        context = activity,
        cropX = cropArea.x,
        cropY = cropArea.y,
        cropWidth = cropArea.width - cropArea.width % 2,
        cropHeight = cropArea.height - cropArea.height % 2,
        start = leftProgress,
        end = rightProgress,
        currentPlaybackRate = currentPlaybackRate.toDouble(),
        volume = if (isMuted) 0.0 else 1.0,
        outputFile = tempFile
    )
}
