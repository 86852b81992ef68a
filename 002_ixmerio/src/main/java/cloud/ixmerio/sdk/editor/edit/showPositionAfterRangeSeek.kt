package cloud.ixmerio.sdk.editor.edit

import android.view.View
import kotlinx.coroutines.delay

// RangeSeek 후 0.3초 뒤 현재 위치로 seek 하고 재생 위치 표시
internal suspend fun IxmeRioVideoEditorActivity.showPositionAfterRangeSeek() {
    // Waits 300 ms; cancellation here skips both the seek and showing the marker.
    delay(300)
    seekToCurrentPositionVideoProgress()
    playPosition.visibility = View.VISIBLE
}
