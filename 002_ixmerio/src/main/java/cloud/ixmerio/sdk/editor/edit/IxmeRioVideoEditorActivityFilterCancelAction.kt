/*
 * Restores the filter saved before editing when the user cancels the filter panel. It reapplies
 * that filter to the preview and the slider, then resumes playback and returns the editor to the
 * trim state.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class IxmeRioVideoEditorActivityFilterCancelAction(
    private val activity: IxmeRioVideoEditorActivity
) : (Any?) -> Unit {
    override fun invoke(restoredFilter: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_FILTER_CANCEL.name,
        )
        // Input that is not a Pair returns right after the event, leaving the preview untouched. A
        // Pair must hold a String name and a Number intensity.
        val (filterName, intensity) = (restoredFilter as? Pair<*, *>)?.let {
            val filterName = it.first as String
            val intensity = (it.second as Number).toFloat()
            filterName to intensity
        } ?: return
        activity.cropVideoView.setFilterWithConfig(activity.viewModel.selectFilter(filterName))
        activity.cropVideoView.setFilterIntensity(activity.viewModel.selectIntensity(intensity))
        activity.filterSelectView.changeProgress(intensity)
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }
}
