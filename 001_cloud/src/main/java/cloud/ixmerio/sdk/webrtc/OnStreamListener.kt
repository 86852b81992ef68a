package cloud.ixmerio.sdk.webrtc

/**
 * Hears the streamer socket's stream start (connected) and stop; isUserCanceled tells whether the
 * user stopped it.
 */
interface OnStreamListener {
    fun onStart()
    fun onStop(isUserCanceled: Boolean)
}
