/*
 * Keeps the trim editor in step with horizontal scrolling of the thumbnail strip. On each scroll
 * it turns the activity's scroll distance into a time offset, shifts the selected trim range by
 * it, seeks the video there, resizes the left and right dim overlays, pauses playback and
 * schedules a resume 300 ms after the last scroll. All shared state lives on the activity, which
 * this listener reads and writes directly.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.editor.R

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScrollListener(
    private val activity: IxmeRioVideoEditorActivity
) : RecyclerView.OnScrollListener() {
    /**
     * Sizes the left dim from the scroll distance, which equals -margin at the strip's start,
     * where the dim is hidden; for distance <= 0 it moves right and narrows by |distance|, e.g.
     * padding 40 and distance -10 give x 10 and width 30, while any positive distance keeps full
     * padding width at x 0.
     */
    fun calculateLeftDim(distance: Int) {
        if (distance == -activity.margin) {
            activity.leftDim.visibility = GONE
        } else {
            activity.leftDim.visibility = VISIBLE
        }
        if (distance <= 0) {
            activity.leftDim.x = abs(distance).toFloat()
            val params = activity.leftDim.layoutParams
            params.width = activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(distance)
            activity.leftDim.layoutParams = params
        } else {
            activity.leftDim.x = 0f
            val params = activity.leftDim.layoutParams
            params.width = activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
            activity.leftDim.layoutParams = params
        }
    }

    fun calculateRightDim(recyclerView: RecyclerView, distance: Int) {
        val offset = recyclerView.width
        // Full content width of the strip: each thumbnail is maxWidth / thumbnailItemCount pixels
        // (integer division), times the thumbnails currently listed.
        val currentRight: Int = (activity.maxWidth / activity.thumbnailItemCount) * activity.thumbnailAdapter.currentList.size
        // Pixels of content still beyond the right edge of the visible strip; this goes negative
        // once the strip is scrolled past its end.
        val remainRight = currentRight - (distance + offset)

        // Hidden once the overscroll reaches the full padding; between that and zero the dim
        // narrows by the overscroll, e.g. padding 40 and remainRight -15 give width 25; otherwise
        // it keeps full padding width.
        if (remainRight <= activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1) {

            activity.rightDim.visibility = GONE
        } else if (remainRight < 0 && remainRight >= activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1) {
            activity.rightDim.visibility = VISIBLE
            val params: ViewGroup.LayoutParams = activity.rightDim.layoutParams
            params.width = activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - abs(remainRight)
            activity.rightDim.layoutParams = params
        } else {
            activity.rightDim.visibility = VISIBLE
            val params: ViewGroup.LayoutParams = activity.rightDim.layoutParams
            params.width = activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
            activity.rightDim.layoutParams = params
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val scrollX: Int = activity.getScrollXDistance()
        if (scrollX == -activity.margin) {
            activity.scrollPos = 0
        }
        // margin + scrollX is 0 at the strip start, so the scroll position becomes milliseconds
        // from the video start via the ms-per-pixel factor.
        activity.scrollPos = (activity.averageMsPx * (activity.margin + scrollX)).toLong()
        // Without a range seek bar, leftProgress and rightProgress keep their previous values and
        // the seek below uses them.
        activity.rangeSeekBar?.let{
            activity.leftProgress = activity.scrollPos + it.getSelectedMinValue().toLong()
            activity.rightProgress = activity.scrollPos + it.getSelectedMaxValue().toLong()
            // Keeps the range inside the video by shifting both ends back by the excess, e.g.
            // duration 10000, left 7500 and right 10500 become 7000 and 10000.
            if(activity.rightProgress > activity.duration){
                activity.leftProgress = activity.leftProgress  - (activity.rightProgress - activity.duration)
                activity.rightProgress = activity.duration
            }
        }

        activity.cropVideoView.seekTo(activity.leftProgress)
        activity.seekToCurrentPositionVideoProgress()

        calculateLeftDim(scrollX)
        calculateRightDim(recyclerView, scrollX)

        activity.videoPause()

        // Cancelling the earlier pending job means only the latest scroll's 300 ms timer restarts
        // playback.
        activity.delayPlayJob?.cancel()
        activity.delayPlayJob = activity.lifecycleScope.launch {
            delay(300)
            activity.videoPlay(true)
        }

    }
}
