/*
 * Suspending reset after a failed ready step that stops streaming and video, clears retries,
 * reinitialises stats and zoom, then releases streamLock.
 */
package cloud.ixmerio.sdk.webrtc

import kotlinx.coroutines.delay

class IxmeRioWebRTCStreamerActivityResetAfterReadyFailed (private val activity: IxmeRioWebRTCStreamerActivity)  {
    suspend operator fun invoke(){
        activity.isStreaming = false
        activity.settingButton.isEnabled = true
        activity.streamerWebRTCView.stopVideo(true)
        activity.streamerWebRTCView.resetRetryCount()
        activity.statsView.stop()
        activity.statsView.setInitialized()
        activity.setZoomProgress(1f)
        // streamLock stays set until this delay ends, so anything gated on it waits at least one
        // second.
        delay(1000)
        activity.streamLock.set(false)
    }
}
