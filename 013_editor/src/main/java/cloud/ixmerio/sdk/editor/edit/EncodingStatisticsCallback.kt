/*
 * Turns FFmpeg statistics into a percentage for the view model's encoding progress. The value is
 * posted on the main thread, and only when the progress bar is shown.
 */
package cloud.ixmerio.sdk.editor.edit

import android.util.Log

import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.StatisticsCallback

import kotlin.jvm.internal.Ref.DoubleRef
import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EncodingStatisticsCallback(
    val end: Long,
    val start: Long,
    val currentPlaybackRate: Double,
    val isShowingProgressBar: Boolean,
    val model: IxmeRioVideoEditorViewModel,
    val sumProgress: DoubleRef,
    val previousEncodingProgress: DoubleRef,
) : StatisticsCallback {

    override fun apply(statistics: Statistics) {
        // duration in seconds
        val totalDuration = (end - start) / 1_000.0
        val progress = statistics.time / totalDuration / 1000 * 100 * currentPlaybackRate
        Log.d("IxmeRioEncoding", "statistics:${statistics.time}, progress:$progress")
        if (isShowingProgressBar) {
            model.viewModelScope.launch(Dispatchers.Main) {
                val currentProgress = ceil(progress)
                // The shared refs stop the shown value from going down. If 48 was posted with sum
                // 0 and the new reading is 3, then 3 < 48, so the last reading 48 is added to the
                // sum and 51 is posted.
                if (currentProgress + sumProgress.element < (model._encodingProgress.value
                        ?: 0)
                ) {
                    sumProgress.element = sumProgress.element + previousEncodingProgress.element
                }
                previousEncodingProgress.element = currentProgress
                model._encodingProgress.value = (currentProgress + sumProgress.element).toInt()
            }
        }
    }

}
