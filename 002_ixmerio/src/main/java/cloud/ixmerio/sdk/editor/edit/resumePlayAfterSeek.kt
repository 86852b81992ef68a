package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

// 현재 위치 SeekBar 변경 후 0.1초 뒤 재생
internal suspend fun IxmeRioVideoEditorActivity.resumePlayAfterSeek() {
    // Waits 100 ms; if the coroutine is cancelled, playback never resumes.
    delay(100)
    videoPlay(true)
}
