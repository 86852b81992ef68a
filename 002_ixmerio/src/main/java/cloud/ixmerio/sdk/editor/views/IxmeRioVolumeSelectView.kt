/*
 * Hosts the volume panel: a 0–100 slider with a numeric label, a play/pause button and a confirm
 * button, all styled from the editor's volume customization. The caller passes a starting volume
 * as a fraction and its own slider, play and close listeners. Slider events first refresh the
 * label, then go to the caller. Unlike the speed panel, this panel applies no validity checks.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor

internal class IxmeRioVolumeSelectView @JvmOverloads constructor(
    private val context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflates the layout into this view on first use; the init block touches done, so inflation
     * happens during construction.
     */
    private val view by lazy { inflate(context, R.layout.view_editor_volume_select_ixmerio, this) }

    private val seekerContainer by lazy { view.findViewById<View>(R.id.seekbarContainer) }
    private val seeker by lazy { view.findViewById<SeekBar>(R.id.seekbar) }
    private val seekerProgress by lazy { view.findViewById<TextView>(R.id.seekbarProgress) }
    private val playButton by lazy { view.findViewById<ImageView>(R.id.playButton) }
    private val done by lazy { view.findViewById<TextView>(R.id.done) }

    init {
        done.setText(IxmeRioVideoEditor.customizeData.volumeData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.volumeData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.confirmButtonBackgroundRes)
        seekerContainer.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.sliderBackgroundRes)
    }

    fun initialize() {
        changeProgress(1f)
    }

    fun initialize(
        volume: Float,
        onSeekBarChangeListener: OnSeekBarChangeListener,
        onPlayListener: View.OnClickListener,
        onCloseListener: View.OnClickListener,
    ) {
        // The label is updated here before forwarding, so the text follows user drags as well as
        // programmatic changes.
        seeker.setOnSeekBarChangeListener(object: OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekerProgress.text = progress.toString()
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            }
        })

        // Runs after the listener is attached, so the caller is notified of the starting position
        // when it changes the slider.
        changeProgress(volume)

        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
    }

    /**
     * Maps a volume fraction to whole percent, e.g. 1.0 gives 100 and 0.257 gives 25. The label is
     * set directly because the no-argument initialize has no listener attached yet.
     */
    fun changeProgress(volume: Float) {
        val progress = (volume * 100).toInt()
        seeker.progress = progress
        seekerProgress.text = progress.toString()
    }

    /**
     * Swaps both icon and background between the pause set while playing and the play set
     * otherwise.
     */
    fun setPlayMode(isPlaying: Boolean) {
        if(isPlaying) {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.volumeData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.pauseButtonBackgroundRes)
        } else {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.volumeData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.playButtonBackgroundRes)
        }
    }

}
