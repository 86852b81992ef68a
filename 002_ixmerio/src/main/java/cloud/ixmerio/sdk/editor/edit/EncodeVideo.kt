/*
 * Creates an empty timestamp-named MP4 in the cache directory on the IO dispatcher and stores its
 * provider content URI in encodeUri. It then works out an output size and passes the crop offset,
 * size, crop flag, trim bounds, playback rate and volume, with the file, to the view model's
 * encoding call.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.core.content.FileProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioVideoEditorActivity.encodeVideo() {
    val cropArea = cropVideoView.cropArea
    val file = withContext(Dispatchers.IO) {
        val file = File(
            IxmeRioCommon.getCacheDirectory(this@encodeVideo),
            "/${System.currentTimeMillis()}.mp4"
        )
        file.createNewFile()
        encodeUri = FileProvider.getUriForFile(
            this@encodeVideo,
            applicationContext.packageName + ".provider",
            file
        )
        file
    }
    val area = cropArea
    var width = viewModel.videoInfo.value?.width ?: 0
    var height = viewModel.videoInfo.value?.height ?: 0
    val rotation = viewModel.videoInfo.value?.rotationDegrees ?: 0
    // With crop on, the crop width is rounded down to even (301 → 300) and capped by the source
    // width as displayed; at 90 or 270 degrees that is the source height. Without crop, the
    // displayed source size is used.
    val encodeWidth = if (cropButton.isSelected) {
        if (width != 0) {
            val size = if (rotation == 0 || rotation == 180) width else height
            min(size, area.width - area.width % 2)
        } else {
            area.width - area.width % 2
        }
    } else {
        if (rotation == 0 || rotation == 180) width else height
    }

    val encodeHeight = if (cropButton.isSelected) {
        // Width, not height, is checked here, so a zero width skips the cap and uses the even crop
        // height alone.
        if (width != 0) {
            val size = if (rotation == 0 || rotation == 180) height else width
            min(size, area.height - area.height % 2)
        } else {
            area.height - area.height % 2
        }
    } else {
        if (rotation == 0 || rotation == 180) height else width
    }
    // The playback rate is rounded to two decimals before encoding, e.g. 1.256 → 126 → 1.26.
    viewModel.encoding(
        this,
        area.x,
        area.y,
        encodeWidth,
        encodeHeight,
        cropButton.isSelected,
        leftProgress,
        rightProgress,
        (currentPlaybackRate * 100).roundToInt().toDouble() / 100,
        volumeRate,
        file
    )
}
