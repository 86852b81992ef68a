/*
 * After a 300 ms delay, enables the trim range, action buttons and crop view, and hides the
 * encoding progress view.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.enableControlsAfterDelay() {
    delay(300)
    rangeSeekbarContainer.isEnabled = true
    // If rangeSeekBar is null, only its container is enabled.
    rangeSeekBar?.isEnabled = true
    encodingButton.isEnabled = true
    playbackRateButton.isEnabled = true
    volumeButton.isEnabled = true
    cropButton.isEnabled = true
    filterButton.isEnabled = true
    cropVideoView.setCropViewEnabled(true)
    encodingProgressView.visibility = View.INVISIBLE
}
