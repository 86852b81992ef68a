/*
 * Maps volume seek bar moves onto the editor activity's volume, the volume button state and the
 * crop player, then forces playback to resume.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar
import cloud.ixmerio.sdk.editor.R

class VolumeSeekBarListener(
    private val activity: IxmeRioVideoEditorActivity
): SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is read as a percentage, so 50 gives a volume rate of 0.5.
        activity.volumeRate = progress/100f


        // The button is selected whenever the formatted rate does not parse back to exactly 1,
        // which includes a failed parse.
        activity.volumeButton.isSelected = activity.getString(
            R.string.ixmerio_editor_playback_rate,
            activity.volumeRate
        ).toFloatOrNull() != 1f

        activity.cropVideoView.setVolume(activity.volumeRate)
        activity.videoPlay(isReset = true)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Nothing
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Nothing
    }
}
