package cloud.ixmerio.sdk.webrtc

import kotlinx.coroutines.delay

// Re-applies speaker mode every 500 ms while streaming.
internal suspend fun IxmeRioWebRTCDirectStreamerActivity.runSpeakerModeLoop() {
    // Runs until the coroutine is cancelled; delay is where cancellation takes effect.
    repeat(Int.MAX_VALUE) {
        if (isStreaming) {
            setSpeakerMode()
        }
        delay(500)
    }
}
