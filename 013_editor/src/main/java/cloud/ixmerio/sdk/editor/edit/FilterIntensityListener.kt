/*
 * Turns seek bar progress into a fraction (progress 50 gives 0.5). The view model's
 * selectIntensity handles the value, and the video view gets whatever it returns.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar

internal class FilterIntensityListener(
    private val activity: IxmeRioVideoEditorActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.cropVideoView.setFilterIntensity(
            activity.viewModel.selectIntensity(progress.toFloat() / 100)
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
