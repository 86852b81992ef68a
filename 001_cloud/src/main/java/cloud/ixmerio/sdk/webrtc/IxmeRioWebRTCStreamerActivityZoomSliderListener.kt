/*
 * Maps slider progress divided by 100 linearly onto camera zoom, from 1 up to the upper bound of
 * the streamer view's zoom range, and logs any exception.
 */
package cloud.ixmerio.sdk.webrtc

import android.widget.SeekBar
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

class IxmeRioWebRTCStreamerActivityZoomSliderListener (private val activity: IxmeRioWebRTCStreamerActivity):
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            // Example: an upper bound of 4 and progress 50 give 1 + 3 × 0.5 = 2.5, and a null
            // range gives 1 at any progress.
            activity.streamerWebRTCView.setZoom(
                1f+(((activity.streamerWebRTCView.getZoomRange()?.upper?.toFloat()?:1f)-1f) * (progress/100f))
            )
        }catch (e:Exception) {
            errorIxmeRioLog(e)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
