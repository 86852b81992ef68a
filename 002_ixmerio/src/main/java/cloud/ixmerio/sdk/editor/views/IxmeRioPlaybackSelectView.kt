/*
 * Hosts the playback-speed panel: a slider maps its progress to a speed between 0.5x and upward,
 * and a label shows the resulting clip length. The clip length must stay inside the editor's min
 * and max duration. The caller wires it up through the listener-taking initialize, feeds clip
 * length through setCurrentMillis, and reads the validity getters. Each slider move runs
 * changePlaybackRate, which recomputes the speed and the label and enables or disables the confirm
 * button. Hiding the panel while the speed is invalid snaps the slider back to the speed given at
 * initialize.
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

import kotlin.math.round

internal class IxmeRioPlaybackSelectView @JvmOverloads constructor(
    private val context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
    context, attrs, defStyleAttr
) {

    /**
     * Inflates the layout into this view on first use; the init block touches done, so inflation
     * happens during construction.
     */
    private val view by lazy {
        inflate(
            context,
            R.layout.view_editor_playback_select_ixmerio,
            this
        )
    }

    private val seekbarContainer by lazy { view.findViewById<View>(R.id.seekbarContainer) }
    internal val seeker by lazy { view.findViewById<SeekBar>(R.id.seekbar) }
    private val seekerProgress by lazy { view.findViewById<TextView>(R.id.seekbarProgress) }
    private val totalSecond by lazy { view.findViewById<TextView>(R.id.totalSecond) }
    private val playButton by lazy { view.findViewById<ImageView>(R.id.playButton) }
    private val done by lazy { view.findViewById<TextView>(R.id.done) }

    /**
     * Validity flags set by changePlaybackRate: More is false when the clip would be too long,
     * Less when it would be too short.
     */
    private var _isValidPlaybackRate: Boolean = true
    fun isValidPlaybackRate(): Boolean = _isValidPlaybackRate
    fun isValidPlaybackRateMore(): Boolean = _isValidPlaybackRateMore
    fun isValidPlaybackRateLess(): Boolean = _isValidPlaybackRateLess
    private var _isValidPlaybackRateMore: Boolean = true
    private var _isValidPlaybackRateLess: Boolean = true

    /**
     * Clip length in milliseconds at 1x; it starts at the editor's max duration until
     * setCurrentMillis supplies the real value.
     */
    private var currentMillis: Long

    private var onRestoreListener: (() -> Unit)? = null
    private var currentPlaybackRate: Float
    init {
        done.setText(IxmeRioVideoEditor.customizeData.playbackSpeedData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.playbackSpeedData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.confirmButtonBackgroundRes)
        seekbarContainer.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.sliderBackgroundRes)

        currentPlaybackRate = 1f
        currentMillis = IxmeRioVideoEditor.data.getMaxVideoDuration()
    }

    fun initialize() {
        changeProgress((1f))
    }

    fun initialize(
        currentPlaybackRate: Float,
        onSeekBarChangeListener: OnSeekBarChangeListener,
        onPlayListener: View.OnClickListener,
        onCloseListener: View.OnClickListener,
    ) {
        // The wrapper updates the speed label and validity state before forwarding, so the outer
        // listener can read isValidPlaybackRate for the new position.
        seeker.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekerProgress.text =
                    context.getString(R.string.ixmerio_editor_playback_rate_unit, changePlaybackRate(progress))
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            }
        })

        // Runs after the listener is attached, so the starting position also refreshes the label
        // and validity.
        changeProgress(currentPlaybackRate)
        // Captures the initial speed; it moves the slider back and reports that position to the
        // caller with fromUser false.
        onRestoreListener = {
            onSeekBarChangeListener.onProgressChanged(
                seeker,
                changeProgress(currentPlaybackRate),
                false
            )
        }

        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
    }

    fun setPlayMode(isPlaying: Boolean) {
        if(isPlaying) {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.pauseButtonBackgroundRes)
        } else {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.playButtonBackgroundRes)
        }
    }

    /**
     * Linear map from slider progress, e.g. 0 gives 0.5x, 33 gives 0.995x and 100 gives 2.0x. The
     * resulting length is millis divided by speed: 60000 ms at 0.5x is 120000 ms, which is
     * rejected if the max is 90000 ms.
     */
    fun changePlaybackRate(progress: Int): Float {
        currentPlaybackRate = 0.5f + progress * 0.015f
        setCurrentMillis(this.currentMillis)
        if (this.currentMillis / this.currentPlaybackRate > IxmeRioVideoEditor.data.getMaxVideoDuration()) {
            done.isEnabled = false
            _isValidPlaybackRate = false
            _isValidPlaybackRateMore = false
            _isValidPlaybackRateLess = true
        } else if (this.currentMillis / this.currentPlaybackRate < IxmeRioVideoEditor.data.getMinVideoDuration()) {
            done.isEnabled = false
            _isValidPlaybackRate = false
            _isValidPlaybackRateMore = true
            _isValidPlaybackRateLess = false
        } else {
            done.isEnabled = true
            _isValidPlaybackRate = true
            _isValidPlaybackRateMore = true
            _isValidPlaybackRateLess = true
        }
        return currentPlaybackRate
    }

    /**
     * Inverse of changePlaybackRate, truncated by toInt: 1.0x gives 33.33, which becomes 33 and
     * reads back as 0.995x. Setting progress goes through the slider's change listener when one is
     * attached.
     */
    fun changeProgress(playbackRate: Float): Int {
        val progress = ((playbackRate - 0.5) * 1000f / 15f).toInt()
        seeker.progress = progress
        return progress
    }

    /**
     * Shows whole seconds of output at the current speed, e.g. 45000 ms at 1.5x shows 30.
     */
    fun setCurrentMillis(currentMillis: Long) {
        this.currentMillis = currentMillis
        totalSecond.text = context.getString(
            R.string.editor_trim_cut_sec_ixmerio,
            round(currentMillis / currentPlaybackRate / 1000).toInt(),
        )
    }

    override fun setVisibility(visibility: Int) {
        // Restores only on hide and only when the speed is invalid, so the panel never closes on a
        // speed outside the duration bounds.
        if (visibility != View.VISIBLE && !isValidPlaybackRate()) onRestoreListener?.invoke()
        super.setVisibility(visibility)
    }
}
