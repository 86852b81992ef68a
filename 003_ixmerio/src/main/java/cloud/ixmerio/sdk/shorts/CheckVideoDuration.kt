/*
 * Polls the player's position in an endless loop and pushes it, with the current card's video URL,
 * to the item's web view.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.delay

// Reports the current playback position to the web view every 300 ms
internal suspend fun checkVideoDuration(
    holder: IxmeRioShortformAdapter.BaseViewHolder,
    data: IxmeRioShortformData
) {
    // delay is cancellable, so the loop ends when its coroutine is cancelled; the position in
    // milliseconds becomes seconds, e.g. 4500 → 4.5.
    for (i in 0 until Int.MAX_VALUE) {
        delay(300)
        holder.webView?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(
            srn = data.srn,
            videoUrl = holder.videoUrl,
            currentTime = (holder.currentPosition / 1000),
        ))
    }
}
