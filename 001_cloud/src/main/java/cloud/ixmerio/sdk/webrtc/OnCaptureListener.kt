package cloud.ixmerio.sdk.webrtc

/**
 * Hears the streamer socket's capture (sending) start and stop.
 */
interface OnCaptureListener {
    fun onStart()
    fun onStop()
}
