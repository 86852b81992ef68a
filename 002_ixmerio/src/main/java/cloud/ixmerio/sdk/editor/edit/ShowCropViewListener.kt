/*
 * Leaves crop mode when invoked, ignoring its argument. It reports the crop-cancel event to the
 * editor handler, disables and hides the crop overlay, unselects the crop button, resumes playback
 * and returns the view model to the trim state.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class ShowCropViewListener(private val activity: IxmeRioVideoEditorActivity): (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CROP_CANCEL.name
        )
        activity.cropVideoView.setCropViewEnabled(false)
        activity.cropVideoView.setCropViewVisible(false)
        activity.cropButton.isSelected = false
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }

}
