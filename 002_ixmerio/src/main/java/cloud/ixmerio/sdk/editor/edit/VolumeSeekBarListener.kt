/*
 * Turns volume seek bar progress into a fraction (80 → 0.8), stores it as volumeRate, applies it
 * to the video view and restarts playback.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar
import cloud.ixmerio.sdk.R

internal class VolumeSeekBarListener(private val activity: IxmeRioVideoEditorActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.apply {
            volumeRate = progress.toFloat() / 100
            // The playback rate string is used to format the volume too, so the button stays
            // unselected only when the formatted volume parses to 1.
            volumeButton.isSelected =
                getString(R.string.ixmerio_editor_playback_rate, volumeRate).toFloatOrNull() != 1f
            cropVideoView.setVolume(volumeRate)
            videoPlay(true)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

}
