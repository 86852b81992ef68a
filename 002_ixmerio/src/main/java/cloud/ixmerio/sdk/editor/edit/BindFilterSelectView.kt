/*
 * Works out which action buttons to show, lays them out, and then connects the filter picker to
 * the player. It counts the enabled buttons, sets each button's visibility, and uses that count to
 * choose between the single and multi containers. Filter picks go through viewModel and into
 * cropVideoView. Confirming a filter reports an event and moves the state back to TRIM.
 */
package cloud.ixmerio.sdk.editor.edit

import android.graphics.Bitmap
import android.view.View

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

// Shows the enabled action buttons and sets up the filter picker once the first frame is known
internal suspend fun IxmeRioVideoEditorActivity.bindFilterSelectView(bitmap: Bitmap?) {
    val filterList = IxmeRioVideoEditor.getFilters()
    // The count is reset first so that each call starts from zero. For example, if only filter and
    // crop are enabled, the count ends at 2.
    buttonTotalCount = 0
    // The filter button counts only if at least one filter has a non-empty title. An empty filter
    // list gives false.
    val hasFilters = filterList.any { it.title.isNullOrEmpty().not() }
    if (hasFilters && IxmeRioVideoEditor.data.visibleActionButton.isUsedFilterButton) {
        buttonTotalCount++
    }
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedVolumeButton) {
        buttonTotalCount++
    }
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedPlaybackSpeedButton) {
        buttonTotalCount++
    }
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedCropButton) {
        buttonTotalCount++
    }
    if (hasFilters && IxmeRioVideoEditor.data.visibleActionButton.isUsedFilterButton) filterButton.visibility = View.VISIBLE else filterButton.visibility = View.GONE
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedVolumeButton) volumeButton.visibility = View.VISIBLE else volumeButton.visibility = View.GONE
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedPlaybackSpeedButton) playbackRateButton.visibility = View.VISIBLE else playbackRateButton.visibility = View.GONE
    if (IxmeRioVideoEditor.data.visibleActionButton.isUsedCropButton) cropButton.visibility = View.VISIBLE else cropButton.visibility = View.GONE
    // A count of zero or one uses the single container. For example, with only volume enabled the
    // count is 1.
    if (buttonTotalCount <= 1) {
        buttonMultiContainer.visibility = View.GONE
        buttonSingleContainer.visibility = View.VISIBLE
    } else {
        buttonMultiContainer.visibility = View.VISIBLE
        buttonSingleContainer.visibility = View.GONE
    }
    setButtonClickListener()
    setButtonResource()
    // If bitmap is null, the function returns here, after the buttons are set up, and the picker
    // is never initialized.
    filterSelectView.initialize(
        bitmap ?: return,
        filterList,
        viewModel.selectedFilterLiveData,
        { selectedFilter ->
            cropVideoView.setFilterWithConfig(viewModel.selectFilter(selectedFilter))
            // Intensity is set again after each filter change, using the value held in viewModel.
            cropVideoView.setFilterIntensity(viewModel.selectedIntensity)
        },
        FilterSeekBarListener(this@bindFilterSelectView),
        {
            // Toggles playback based on whether the player is playing right now.
            if(cropVideoView.isPlaying) {
                videoPause()
            } else {
                videoPlay()
            }
        },
        {
            IxmeRioVideoEditor.handler.onEvent(this@bindFilterSelectView, IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_FILTER_CONFIRM.name )
            // Runs after the confirm event has been sent.
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
        }
    )
}
