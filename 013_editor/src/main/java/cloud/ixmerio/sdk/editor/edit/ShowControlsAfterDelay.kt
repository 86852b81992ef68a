/*
 * After a 300 ms pause, this re-enables the seek bar, every action button and the crop overlay,
 * and hides the encoding progress view; it must be called from a coroutine.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.showControlsAfterDelay() {
    delay(300)
    rangeSeekbarContainer.isEnabled = true
    rangeSeekBar?.isEnabled = true
    encodingButton.isEnabled = true
    playbackRateButton.isEnabled = true
    volumeButton.isEnabled = true
    cropButton.isEnabled = true
    filterButton.isEnabled = true
    cropVideoView.setCropViewEnabled(true)
    encodingProgressView.visibility = View.INVISIBLE
}
