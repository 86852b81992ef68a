/*
 * Handles playback speed seek bar changes. It converts progress to a rate through the select view,
 * marks the rate button, pushes the rate to the video view, refreshes the cut duration text and
 * restarts playback. For a non-default rate, any toast is first dismissed, then a warning is shown
 * if the maximum duration check fails, or else if the minimum check fails.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor

internal class PlaybackSeekBarListener(private val activity: IxmeRioVideoEditorActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.apply {
            currentPlaybackRate = playbackSelectView.changePlaybackRate(progress)
            // The button is selected unless the rate, formatted through this string, parses back
            // to exactly 1, so a rate that formats as 1 counts as default.
            playbackRateButton.isSelected =
                getString(R.string.ixmerio_editor_playback_rate, currentPlaybackRate).toFloatOrNull() != 1f
            cropVideoView.setPlaybackRate(currentPlaybackRate)
            refreshCutSecondText()
            videoPlay(true)

            if (playbackRateButton.isSelected) {
                customToast.dismiss()

                if (!playbackSelectView.isValidPlaybackRateMore()) {
                    // Duration limits are stored in milliseconds and shown in whole seconds, e.g.
                    // 60000 → 60.
                    customToast.setText(
                        getString(
                            R.string.editor_alert_max_duration_ixmerio,
                            IxmeRioVideoEditor.data.maxVideoDuration / 1000
                        )
                    )
                    customToast.show()
                } else if (!playbackSelectView.isValidPlaybackRateLess()) {
                    customToast.setText(
                        getString(
                            R.string.editor_alert_min_duration_ixmerio,
                            IxmeRioVideoEditor.data.minVideoDuration / 1000
                        )
                    )
                    customToast.show()
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

}
