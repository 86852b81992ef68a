package cloud.ixmerio.sdk.shorts

import android.view.View
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * A YouTube card started or stopped playing: the poster gives way to the video, the page's clock
 * runs while it plays, and the page learns the paused state (as PlayerStateListener does for
 * ExoPlayer cards).
 */
internal fun onPlayingChanged(
    adapter: IxmeRioShortformAdapter,
    holder: IxmeRioShortformAdapter.BasePlayerViewHolder,
    item: IxmeRioShortformData,
    isPlaying: Boolean,
) {
    if (isPlaying) {
        holder.youtubeView?.posterVisibility = View.INVISIBLE
        holder.startCheckedVideoDuration()
    } else {
        holder.cancelCheckedVideoDuration()
    }
    holder.webView?.onVideoPaused(IxmeRioShortformMessageOnVideoPaused(item.srn, holder.youtubeView?.videoUrl, !isPlaying))
}
