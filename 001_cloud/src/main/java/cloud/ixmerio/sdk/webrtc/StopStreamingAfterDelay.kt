/*
 * Tears down a stream: clears isStreaming, notifies the app, deselects both controls, stops video,
 * rebuilds the timer, resets zoom.
 */
package cloud.ixmerio.sdk.webrtc

import kotlinx.coroutines.delay

internal suspend fun IxmeRioWebRTCDirectStreamerActivity.stopStreamingAfterDelay() {
    isStreaming = false
    appInterface.onChangedIsStreaming(isStreaming)
    directStreamAction.isSelected = false
    directStreamActionParent.isSelected = false
    directStreamerWebRTCView.stopVideo(true)
    directStreamerWebRTCView.resetRetryCount()
    timer.destroy()
    timer.initTimer {
        appInterface.onChangedStreamingStatus(it)
    }
    adjustZoom(1f)
    // streamLock stays set for one second after teardown before being cleared.
    delay(1000)
    streamLock.set(false)
}
