/*
 * Turns playback rate seek bar moves into a new speed on the crop player, refreshes the cut
 * duration text and forces playback to resume. When the speed is not 1x, it checks the speed
 * against the editor's duration limits and shows a toast naming the broken limit in seconds.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor

class PlaybackRateSeekBarListener(
    private val activity: IxmeRioVideoEditorActivity
): SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The select view maps raw progress to the actual rate, which the activity keeps so
        // applyPrepareState can reapply it to a newly prepared player.
        activity.currentPlaybackRate = activity.playbackSelectView.changePlaybackRate(progress)

        activity.playbackRateButton.isSelected = activity.getString(
            R.string.ixmerio_editor_playback_rate,
            activity.currentPlaybackRate
        ).toFloatOrNull() != 1f

        activity.cropVideoView.setPlaybackRate(activity.currentPlaybackRate)

        activity.refreshCutSecondText()

        activity.videoPlay(isReset = true)

        // The old toast is dismissed first, and the max check wins over the min check. A limit of
        // 60000 ms is shown as 60.
        if(activity.playbackRateButton.isSelected){
            activity.customToast.dismiss()
            if(!activity.playbackSelectView.isValidPlaybackRateMore()){
                activity.customToast.setText(
                    activity.getString(
                        R.string.editor_alert_max_duration_ixmerio,
                        IxmeRioVideoEditor.data.maxVideoDuration / 1_000
                    )
                )
                activity.customToast.show()
            }else if(!activity.playbackSelectView.isValidPlaybackRateLess()){
                activity.customToast.setText(
                    activity.getString(
                        R.string.editor_alert_min_duration_ixmerio,
                        IxmeRioVideoEditor.data.minVideoDuration / 1_000
                    )
                )
                activity.customToast.show()
            }
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Nothing
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Nothing
    }
}
