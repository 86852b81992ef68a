package cloud.ixmerio.sdk.shorts

/**
 * The detail view's fade-in end in BasePlayerViewHolderExoPlayerListener (written for it, as the
 * 020 FadeInListener does it): the holder's playback restarts once its player is shown.
 */
internal suspend fun restartPlaybackAfterAnimation(holder: IxmeRioShortformAdapter.BasePlayerViewHolder) {
    holder.playVideo()
}
