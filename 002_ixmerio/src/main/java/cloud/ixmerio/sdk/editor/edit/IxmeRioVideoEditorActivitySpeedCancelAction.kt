/*
 * Undoes a playback-speed change on cancel by restoring the saved rate into the activity. It then
 * updates the button, preview, slider and cut-length text before resuming playback in the trim
 * state.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorEvent

internal class IxmeRioVideoEditorActivitySpeedCancelAction(
    private val activity: IxmeRioVideoEditorActivity
) : (Any?) -> Unit {
    override fun invoke(restoredRate: Any?) {
        IxmeRioVideoEditor.handler.onEvent(
            activity,
            IxmeRioVideoEditorEvent.VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CANCEL.name,
        )
        // Only a Float is accepted; any other value, including null, returns after the event and
        // leaves the current rate as it is.
        activity.currentPlaybackRate = restoredRate as? Float ?: return
        // The button is shown as selected whenever the formatted rate is not 1x
        activity.playbackRateButton.isSelected =
            activity.getString(
                R.string.ixmerio_editor_playback_rate,
                activity.currentPlaybackRate,
            ).toFloatOrNull() != 1.0f
        activity.cropVideoView.setPlaybackRate(activity.currentPlaybackRate)
        activity.playbackSelectView.changeProgress(activity.currentPlaybackRate)
        activity.refreshCutSecondText()
        activity.videoPlay(true)
        activity.viewModel.setState(IxmeRioVideoEditorState.TRIM)
    }
}
