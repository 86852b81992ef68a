package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.delay

// Keeps retrying playback; once the YouTube player is playing the play job is cancelled,
// otherwise the YouTube view is refreshed every `refresh` attempts.
internal suspend fun playVisibleVideos(holder: IxmeRioShortformAdapter.BasePlayerViewHolder) {
    val refresh = 25
    val timeInMillis: Long = 200
    val max = Int.MAX_VALUE
    // There is no real bound; only cancellation at delay ends the loop. Refresh hits j = 24, 49, …
    // (about every 5 s).
    for (j in 0 until max) {
        delay(timeInMillis)
        holder.playVideo()
        if (holder.youtubeView != null) {
            if (holder.youtubeView!!.isPlaying == true) {
                holder.playJob?.cancel()
            } else {
                if (j % refresh == ((refresh - 1)) && holder.youtubeView != null) holder.youtubeView!!.refresh()
            }
        }
    }
}
