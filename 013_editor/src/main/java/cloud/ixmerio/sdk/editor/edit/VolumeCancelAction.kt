/*
 * Cancels the volume panel by restoring a previous volume passed in as a Float: it applies the
 * value to the video and the slider, resumes playback and returns to TRIM.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class VolumeCancelAction(
    private val activity: IxmeRioVideoEditorActivity
) : (Any?) -> Unit {

    override fun invoke(restoredVolume: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_VOLUME_CANCEL.name
        )
        // The event is always reported first; for a non-Float argument the method stops there,
        // leaving volume, playback and state as they were.
        val volume = restoredVolume as? Float ?: return
        activity.volumeRate = volume
        activity.cropVideoView.setVolume(activity.volumeRate)
        activity.volumeSelectView.changeProgress(activity.volumeRate)
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }
}
