package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.delay

// Retries playback every 200 ms; refreshes the YouTube view every 25 attempts until it plays.
internal suspend fun visiblePositionLoop(
    holder: IxmeRioShortformAdapter.BasePlayerViewHolder
) {
    // This loop ends only when its coroutine is cancelled, since delay is the cancellation point.
    for (i in 0 until Int.MAX_VALUE) {
        delay(200)
        holder.playVideo()
        if(holder.youtubeView?.isPlaying == true){
            holder.playJob?.cancel()
        } else {
            // True on attempts 25, 50 and so on, which is every 5 seconds.
            if(i % 25 == 24){
                holder.youtubeView?.refresh()
            }
        }
    }
}
