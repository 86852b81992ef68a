/*
 * Routes crop player events back to the editor activity. Prepare reapplies the stored settings,
 * and progress at or past the right trim bound pauses playback. Pause and play requests pass
 * straight through, completion schedules a delayed replay, and errors go to the editor's shared
 * handler.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import kotlinx.coroutines.launch

class CropVideoListener(
    private val activity: IxmeRioVideoEditorActivity
) : IxmeRioCropVideoView.Listener{
    override fun onPrepare() {
        activity.lifecycleScope.launch {
            activity.applyPrepareState()
        }
    }

    override fun onProgress(duration: Long) {
        // With rightProgress at 5000, a reported duration of 5000 or more pauses playback.
        if(duration >= activity.rightProgress) activity.videoPause()
    }

    override fun onPauseVideo() {
        activity.videoPause()
    }

    override fun onPlayVideo() {
        activity.videoPlay()
    }

    override fun onComplete() {
        // This shares delayPlayJob with applyPrepareState, so a new delayed play replaces any
        // pending one.
        activity.delayPlayJob?.cancel()
        activity.delayPlayJob = activity.lifecycleScope.launch {
            activity.playAfterCompleteDelay()
        }
    }

    override fun onError(error: IxmeRioCommonError) {
        IxmeRioVideoEditor.handler.onError(activity , error)
    }
}
