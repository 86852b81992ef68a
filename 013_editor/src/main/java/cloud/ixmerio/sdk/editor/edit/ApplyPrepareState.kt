/*
 * Reapplies the stored filter, intensity, speed and volume to a newly prepared player, pauses it,
 * and schedules a delayed forced play.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun IxmeRioVideoEditorActivity.applyPrepareState(){
    cropVideoView.setFilterWithConfig(viewModel.selectedFilter)
    cropVideoView.setFilterIntensity(viewModel.selectedIntensity)
    cropVideoView.setPlaybackRate(currentPlaybackRate)
    videoPause(isReset = true)
    cropVideoView.setVolume(volumeRate)
    // Cancelling first leaves only one delayed play pending.
    delayPlayJob?.cancel()
    delayPlayJob = lifecycleScope.launch {
        playAfterPrepareDelay()
    }
}
