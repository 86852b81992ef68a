/*
 * Copies the view model's filter and intensity, the current playback rate and the mute state into
 * the crop view, and leaves playback paused.
 */
package cloud.ixmerio.sdk.editor.edit

internal fun IxmeRioVideoEditActivity.applyPreparedState() {
    cropVideoView.setFilterWithConfig(viewModel.selectedFilter)
    cropVideoView.setFilterIntensity(viewModel.selectedIntensity)
    cropVideoView.setPlaybackRate(currentPlaybackRate)
    cropVideoView.pauseVideo()
    videoPause()

    if (isMuted) {
        cropVideoView.setVolume(0f)
    } else {
        cropVideoView.setVolume(1f)
    }
}
