/*
 * Cancels the filter panel by restoring a filter id and intensity passed in as a Pair. It
 * reapplies both to the video view and the intensity slider, then resumes playback and returns to
 * TRIM.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class FilterCancelAction(
    private val activity: IxmeRioVideoEditorActivity
) : (Any?) -> Unit {

    override fun invoke(restoredFilter: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_FILTER_CANCEL.name
        )
        // Anything other than a Pair ends the method right after the event is reported.
        val pair = restoredFilter as? Pair<*, *> ?: return
        // These casts throw if the first element is not a String or the second is not a Number; an
        // Int 1 becomes 1.0f.
        val id = pair.first as String
        val intensity = (pair.second as Number).toFloat()
        activity.cropVideoView.setFilterWithConfig(activity.viewModel.selectFilter(id))
        activity.cropVideoView.setFilterIntensity(activity.viewModel.selectIntensity(intensity))
        activity.filterSelectView.changeProgress(intensity)
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }
}
