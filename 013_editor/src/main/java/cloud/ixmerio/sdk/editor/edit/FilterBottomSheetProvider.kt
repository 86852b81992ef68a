/*
 * Builds the filter-selection bottom sheet for the edit activity and links its filter picks and
 * intensity slider to the view model and the crop video view. Invoking it returns null until the
 * view model has a first-frame bitmap, so callers must handle a missing sheet. Every change goes
 * through the view model first, and the value it returns is what gets applied to the view.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar
import cloud.ixmerio.sdk.editor.edit.filter.IxmeRioFilterSelectBottomSheet

internal class FilterBottomSheetProvider(
    private val activity: IxmeRioVideoEditActivity
) : () -> IxmeRioFilterSelectBottomSheet? {

    /**
     * Reapplies the stored intensity after switching filters, so the preview keeps the intensity
     * held in the view model.
     */
    private fun applyFilterCommand(
        activity: IxmeRioVideoEditActivity,
        command: String
    ) {
        activity.cropVideoView.setFilterWithConfig(
            activity.viewModel.selectFilter(command)
        )
        activity.cropVideoView.setFilterIntensity(
            activity.viewModel.selectedIntensity
        )
    }

    override fun invoke(): IxmeRioFilterSelectBottomSheet? {
        // With no first frame there is nothing to build the sheet from, so no sheet is returned.
        val firstFrameBitmap = activity.viewModel.firstFrameBitmap ?: return null
        val selectedFilterLiveData = activity.viewModel.selectedFilterLiveData

        return IxmeRioFilterSelectBottomSheet(
            activity,
            firstFrameBitmap,
            selectedFilterLiveData,
            { command -> applyFilterCommand(activity, command) },
            object : SeekBar.OnSeekBarChangeListener {
                // Example: progress 75 becomes 0.75, and the view gets whatever selectIntensity
                // returns for it. fromUser is ignored, so programmatic changes also apply.
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Seek bar progress is a percentage; intensity is 0..1
                    activity.cropVideoView.setFilterIntensity(
                        activity.viewModel.selectIntensity(progress.toFloat() / 100)
                    )
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            }
        )
    }
}
