/*
 * Turns seek bar progress into a fraction (70 → 0.7), lets the view model choose the intensity and
 * applies it to the crop video view.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.SeekBar

internal class FilterSeekBarListener(private val activity: IxmeRioVideoEditorActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.apply {
            cropVideoView.setFilterIntensity(viewModel.selectIntensity(progress.toFloat() / 100))
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
