/*
 * Keeps the trim window in step with the scrolling thumbnail strip. Each scroll event turns the
 * activity's scroll offset into a playback position and shifts the seek bar's selected range by
 * it. It then seeks the video and redraws the two edge dims. Finally it pauses playback and
 * restarts it once scrolling settles.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

class ScrollListener(val activity: IxmeRioVideoEditorActivity) : RecyclerView.OnScrollListener() {
    fun calculateLeftDim(scrollX: Int) {
        if (scrollX == -activity.margin)
            activity.leftDim.visibility = View.GONE
        else
            activity.leftDim.visibility = View.VISIBLE

        // For non-positive offsets the dim moves right and narrows by |scrollX|, so with a 48 px
        // padding, scrollX -20 gives x 20 and width 28. Positive offsets keep the full padding
        // width at x 0.
        if (scrollX <= 0) {
            activity.leftDim.x = abs(scrollX).toFloat()
            var layoutParams = activity.leftDim.layoutParams
            layoutParams.width = (activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(scrollX))
            activity.leftDim.layoutParams = layoutParams
        } else {
            activity.leftDim.x = 0f
            var layoutParams = activity.leftDim.layoutParams
            layoutParams.width = (activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding))
            activity.leftDim.layoutParams = layoutParams
        }
    }

    fun calculateRightDim(recyclerView: RecyclerView, scrollX: Int) {
        // Gap in pixels between the end of the loaded thumbnails (per-item width times item count)
        // and the strip's visible right edge. It turns negative once that end has scrolled inside
        // the view.
        val right = (activity.maxWidth / activity.thumbnailItemCount * activity.thumbnailAdapter.currentList.size) - (scrollX + recyclerView.width)
        // At or beyond one padding width of overshoot the dim is hidden. Between that and zero it
        // narrows, so padding 48 and right -20 give width 28. Otherwise it spans the full padding.
        if (right <= (activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1)) {
            activity.rightDim.visibility = View.GONE
        } else if (right < 0 && right >= (activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1)) {
            activity.rightDim.visibility = View.VISIBLE
            var layoutParams = activity.rightDim.layoutParams
            layoutParams.width = (activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(right))
            activity.rightDim.layoutParams = layoutParams
        } else {
            activity.rightDim.visibility = View.VISIBLE
            var layoutParams = activity.rightDim.layoutParams
            layoutParams.width = (activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding))
            activity.rightDim.layoutParams = layoutParams
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val scrollX = activity.scrollXDistance
        run {
            if (scrollX == -activity.margin) {
                activity.scrollPos = 0L
            }
            // Maps the offset to milliseconds, with zero at the start offset. For example,
            // averageMsPx 10, margin 40 and scrollX 60 give 1000.
            activity.scrollPos = (activity.averageMsPx * (activity.margin + scrollX)).toLong()

            activity.rangeSeekBar?.let { seekbar ->
                activity.setLeftProgress(activity.scrollPos + seekbar.selectedMinValue)
                activity.setRightProgress(activity.scrollPos + seekbar.selectedMaxValue)

                // Pushes an overrunning window back so it ends at duration and keeps its length.
                // Left is moved first because it needs the unclamped right: with duration 10000,
                // left 8000 and right 12000 become 6000 and 10000.
                if (activity.rightProgress > activity.duration) {
                    activity.setLeftProgress(activity.leftProgress - (activity.rightProgress - activity.duration))
                    activity.setRightProgress(activity.duration)
                }
            }
            activity.cropVideoView.seekTo(activity.leftProgress)
            activity.seekToCurrentPositionVideoProgress()
        }

        calculateLeftDim(scrollX)
        calculateRightDim(recyclerView, scrollX)

        // Pause while scrolling and resume playback shortly after scrolling stops
        activity.videoPause()
        // Cancelling the previous job debounces the restart, so playback resumes only 300 ms after
        // the last scroll event.
        activity.delayPlayJob?.cancel()
        activity.delayPlayJob = activity.lifecycleScope.launch {
            delay(300L)
            activity.videoPlay(true)
        }
    }
}
