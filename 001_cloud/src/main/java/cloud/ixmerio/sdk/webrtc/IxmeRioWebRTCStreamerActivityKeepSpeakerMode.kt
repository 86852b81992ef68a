/*
 * Holds speaker mode on while streaming; the loop in practice runs until its coroutine is
 * cancelled.
 */
package cloud.ixmerio.sdk.webrtc

import kotlinx.coroutines.delay

internal suspend fun IxmeRioWebRTCStreamerActivity.keepSpeakerMode() {
    repeat(Int.MAX_VALUE) {
        if (isStreaming) setSpeakerMode()
        // Re-apply speaker mode every 500 ms
        delay(500)
    }
}
