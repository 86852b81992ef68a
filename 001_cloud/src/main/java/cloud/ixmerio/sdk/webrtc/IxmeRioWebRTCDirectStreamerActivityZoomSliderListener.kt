/*
 * Maps zoom seek bar progress to a camera zoom from 1.0 up to the view's maximum zoom. It shows
 * the reset-zoom button only when zoom is not 1.0, and it logs any exception instead of throwing
 * it.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.View
import android.widget.SeekBar
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

class IxmeRioWebRTCDirectStreamerActivityZoomSliderListener(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Acts on every progress change, including changes not made by the user, because fromUser is
     * not checked.
     */
    override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            val maxZoom = (activity.directStreamerWebRTCView.getZoomRange()?.upper) ?: 1.0f
            // Progress is treated as a percentage: with max zoom 5.0 and progress 50, zoom is 1 +
            // 0.5 × 4 = 3.0. A null range gives max 1.0, so zoom stays 1.0.
            activity.directStreamerWebRTCView.setZoom(1.0f + progress / 100f * (maxZoom - 1.0f))
            // Checks the zoom the view reports after setZoom, not the value that was requested.
            activity.resetZoomButton.visibility =
                if(activity.directStreamerWebRTCView.getCurrentZoom() == 1.0f) View.GONE else View.VISIBLE
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }




}
