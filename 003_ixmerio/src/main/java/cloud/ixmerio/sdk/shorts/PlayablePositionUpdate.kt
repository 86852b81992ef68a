/*
 * Starts or pauses one holder's video, depending on whether its adapter position is among the
 * playable positions.
 */
package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.delay

internal suspend fun updatePlayback(adapter: IxmeRioShortformAdapter, playablePosition: List<Int>, holder: IxmeRioShortformAdapter.BaseViewHolder) {
    if(adapter.listener.type != IxmeRioShortform.ViewType.FULL) {
        // Only views that are not FULL wait 500 ms, and the position is read after the wait.
        delay(500)
    }

    if (playablePosition.contains(holder.adapterPosition)) {
        holder.initVideoPlayer()
        holder.playVideo()
    } else {
        holder.pauseVideo()
    }
}
