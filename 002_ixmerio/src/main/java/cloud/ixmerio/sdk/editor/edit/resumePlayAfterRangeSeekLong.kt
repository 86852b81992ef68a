package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

// RangeSeek 후 0.4초 뒤 재생
internal suspend fun IxmeRioVideoEditorActivity.resumePlayAfterRangeSeekLong() {
    // Waits 400 ms; if the caller is cancelled first, playback never resumes.
    delay(400)
    videoPlay(true)
}
