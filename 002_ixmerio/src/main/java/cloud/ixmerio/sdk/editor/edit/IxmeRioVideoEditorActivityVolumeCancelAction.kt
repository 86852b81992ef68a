/*
 * Handles a cancel from the volume panel. The cancel event is logged first. A Float argument then
 * becomes the activity's volume and is pushed to both the player and the slider. Playback then
 * resumes and the editor returns to trimming.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class IxmeRioVideoEditorActivityVolumeCancelAction(
    private val activity: IxmeRioVideoEditorActivity
) : (Any?) -> Unit {
    override fun invoke(restoredVolume: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_VOLUME_CANCEL.name,
        )
        // Reported even for a non-Float argument, which returns leaving volume, player and slider
        // unchanged.
        activity.volumeRate = restoredVolume as? Float ?: return
        activity.cropVideoView.setVolume(activity.volumeRate)
        activity.volumeSelectView.changeProgress(activity.volumeRate)
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }
}
