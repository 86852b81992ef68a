/*
 * Decides which action buttons show from the editor's visibleActionButton flags and counts them to
 * choose between the single and multi button layouts. It then wires the button listeners and
 * resources and hands the filter picker its filter list, the selected-filter LiveData and
 * callbacks that apply filters, change intensity, toggle playback and confirm back to the TRIM
 * state.
 */
package cloud.ixmerio.sdk.editor.edit

import android.graphics.Bitmap
import android.view.View
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal suspend fun IxmeRioVideoEditorActivity.setupFilterView(bitmap: Bitmap?) {
    val filters = IxmeRioVideoEditor.getFilters()
    // The count is reset here, so calling this again rebuilds it rather than adding to it.
    buttonTotalCount = 0
    // The filter button counts only when at least one filter has a non-empty title and the filter
    // button is enabled; its visibility below uses the same test.
    filters.any { !it.title.isNullOrEmpty() }.let { hasNamedFilter ->
        if (hasNamedFilter && IxmeRioVideoEditor.data.visibleActionButton.isUsedFilterButton) buttonTotalCount++
    }
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedVolumeButton) buttonTotalCount++
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedPlaybackSpeedButton) buttonTotalCount++
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedCropButton) buttonTotalCount++
    filterButton.visibility = if (filters.any { !it.title.isNullOrEmpty() } && IxmeRioVideoEditor.data.visibleActionButton.isUsedFilterButton) View.VISIBLE else View.GONE
    volumeButton.visibility = if (IxmeRioVideoEditor.data.visibleActionButton.isUsedVolumeButton) View.VISIBLE else View.GONE
    playbackRateButton.visibility = if (IxmeRioVideoEditor.data.visibleActionButton.isUsedPlaybackSpeedButton) View.VISIBLE else View.GONE
    cropButton.visibility = if (IxmeRioVideoEditor.data.visibleActionButton.isUsedCropButton) View.VISIBLE else View.GONE
    // With zero or one visible button, the single-button container is shown instead of the
    // multi-button one.
    if(buttonTotalCount <= 1) {
        buttonMultiContainer.visibility = View.GONE
        buttonSingleContainer.visibility = View.VISIBLE
    } else {
        buttonMultiContainer.visibility = View.VISIBLE
        buttonSingleContainer.visibility = View.GONE
    }
    setButtonClickListener()
    setButtonResource()
    // A null bitmap returns here, so the filter picker is left uninitialised while the button
    // visibility, listeners and resources above are already set.
    filterSelectView.initialize(
        bitmap ?: return,
        filters,
        viewModel.selectedFilterLiveData,
        onFilterSelectListener = { args ->
            cropVideoView.setFilterWithConfig(viewModel.selectFilter(args))
            cropVideoView.setFilterIntensity(viewModel.selectedIntensity)
        },
        FilterIntensityListener(this@setupFilterView),
        onPlayListener = {
            if (cropVideoView.isPlaying) {
                // The play button toggles between pause and play based on whether the crop view is
                // playing.
                videoPause()
            } else {
                videoPlay()
            }
        },
        onCloseListener = {
            IxmeRioVideoEditor.handler.onEvent(
                this@setupFilterView,
                IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_FILTER_CONFIRM.name
            )
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
        }
    )

}
