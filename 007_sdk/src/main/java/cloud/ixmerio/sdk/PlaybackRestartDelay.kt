package cloud.ixmerio.sdk

import kotlinx.coroutines.delay

/**
 * Waits briefly, then restarts playback from the beginning.
 */
internal suspend fun IxmeRioPlayerPreview.restartPlaybackAfterDelay() {
    // After a 300 ms pause, playback restarts from position 0.
    delay(300L)
    playerView.seekTo(0)
    playerView.playVideo()
}
