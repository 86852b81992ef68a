/*
 * Converts FFmpeg encoding statistics into an integer percentage and posts it to the view model's
 * progress value on the main thread, only when the progress bar is shown. Two shared refs carry
 * state across callbacks: previousEncodingProgress holds the last rounded value and sumProgress an
 * offset added to it. When the reported time falls back, the offset keeps the posted figure from
 * dropping.
 */
package cloud.ixmerio.sdk.editor.edit

import android.util.Log
import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.StatisticsCallback
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EncodingStatisticsCallback(
    private val end: Long,
    private val start: Long,
    private val currentPlaybackRate: Double,
    private val isShowingProgressBar: Boolean,
    private val viewModel: IxmeRioVideoEditorViewModel,
    private val sumProgress: Ref.DoubleRef,
    private val previousEncodingProgress: Ref.DoubleRef
) : StatisticsCallback {
    /**
     * Progress as a percentage of the trimmed range, e.g. start 2000, end 12000 and time 5000 at
     * rate 1.0 give 50.
     */
    override fun apply(statistics: Statistics) {
        val progress =
            (statistics.time / ((end - start) / 1000.0) / 1000) * 100 * currentPlaybackRate
        Log.d("IxmeRioEncoding", "statistics:${statistics.time}, progress:${progress}")
        if (isShowingProgressBar) {
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                val ceilProgress = ceil(progress)
                // Example: posted 90, sum 0, previous 90; a new rounded 5 gives 5 < 90, so the sum
                // becomes 90 and 95 is posted.
                if (ceilProgress + sumProgress.element < (viewModel._encodingProgress.value
                        ?: 0)
                ) {
                    sumProgress.element = sumProgress.element + previousEncodingProgress.element
                }
                previousEncodingProgress.element = ceilProgress
                viewModel._encodingProgress.value =
                    (ceilProgress + sumProgress.element).toInt()
            }
        }

    }
}
