/*
 * Called as a function to cancel cropping, ignoring its argument. It reports the crop-cancel event
 * and clears isEnabledCrop, which disables and hides the crop overlay and deselects the crop
 * button. Playback then resumes and the editor returns to TRIM.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class CropCancelAction(
    private val activity: IxmeRioVideoEditorActivity
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_CROP_CANCEL.name
        )
        // With crop off, encodeVideo uses the full rotation-adjusted video size.
        activity.isEnabledCrop = false
        activity.cropVideoView.setCropViewEnabled(activity.isEnabledCrop)
        activity.cropVideoView.setCropViewVisible(activity.isEnabledCrop)
        activity.cropButton.isSelected = activity.isEnabledCrop
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }
}
