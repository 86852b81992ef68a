package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

// RangeSeek 후 0.1초 뒤 재생
internal suspend fun IxmeRioVideoEditorActivity.resumePlayAfterRangeSeekShort() {
    // Waits 100 ms; playback resumes only if not cancelled before then.
    delay(100)
    videoPlay(true)
}
