package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

// RangeSeek 후 0.4초 뒤 재생
internal suspend fun IxmeRioVideoEditorActivity.resumePlayAfterRangeSeekLongDelayed() {
    // Waits 400 ms; cancelling the calling coroutine stops it before playback.
    delay(400)
    videoPlay(true)
}
