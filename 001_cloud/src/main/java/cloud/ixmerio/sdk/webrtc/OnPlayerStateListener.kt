package cloud.ixmerio.sdk.webrtc

/**
 * Told when a player view starts (playVideo / resumeVideo) or stops (stopVideo / releaseVideo) playing.
 */
interface OnPlayerStateListener {
    fun onStart()
    fun onStop()
}
