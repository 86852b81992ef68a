/*
 * After a 300 ms suspend, re-enables the trim and encode controls, hides the encoding progress
 * view and shows the play button again.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditActivity.enableControlsAfterDelay() {
    delay(300L)
    rangeSeekbarContainer.isEnabled = true
    rangeSeekBar?.isEnabled = true
    encordingButton.isEnabled = true
    encodingProgressView.visibility = View.INVISIBLE
    cropVideoView.playButtonView.visibility = View.VISIBLE
}
