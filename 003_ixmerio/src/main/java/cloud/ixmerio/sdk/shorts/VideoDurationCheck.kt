/*
 * Sends a holder's playback state to its webView every 100 ms. Each update carries the item's srn,
 * the URL of the card at the current media item index, and the position in seconds.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.delay

internal suspend fun checkVideoDuration(holder: IxmeRioShortformAdapter.BaseViewHolder, item: IxmeRioShortformData) {
    // Reports the current playback position every 100 ms
    repeat(Int.MAX_VALUE) {
        // The loop stops only when the coroutine is cancelled, which happens at this delay.
        delay(100)
        holder.webView?.onVideoTimeUpdated(
                IxmeRioShortformMessageOnVideoTimeUpdated(
                        item.srn,
                        item.cards?.getOrNull(holder.video.currentMediaItemIndex)?.videoUrl,
                        holder.video.currentPosition / 1000.toDouble()
                ))
    }
}
