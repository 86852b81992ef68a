/*
 * Status bar that shows a network icon plus a label holding either a status message or a running
 * elapsed-time clock. start, pause, resume and stop drive a stopwatch kept in startMillis and
 * spentMillis. While it runs, a coroutine in the host's lifecycleScope refreshes the label every
 * 500 ms from currentStats. setStats, setInitialized and setFailed change the icon and label at
 * once, and the ticker keeps applying whatever currentStats they set. The ticker exists only when
 * the context is a LifecycleOwner, so call dispose to cancel it.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebRTCStatsView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Inflated lazily, but the init block's setInitialized touches statsView, so inflation still
     * happens during construction.
     */
    private val view by lazy {
        inflate(context, R.layout.view_webrtc_stats_ixmerio, this)
    }
    private val parentView by lazy {
        view.findViewById<View>(R.id.parent)
    }
    private val timeView by lazy {
        view.findViewById<TextView>(R.id.time)
    }
    private val statsView by lazy {
        view.findViewById<ImageView>(R.id.stats)
    }

    /**
     * Guards pause and resume so they do nothing before start or after stop.
     */
    private var isStreaming = false

    private var currentStats = IxmeRioWebRTCStatsType.NORMAL

    private var startMillis = 0L
    private var spentMillis = 0L
    private var job: Job? = null

    init {
        setInitialized()
    }

    private fun startTask() {
        // start and resume always set startMillis first, so this only fills it in if it is still
        // unset.
        if (startMillis <= 0) startMillis = System.currentTimeMillis()
        // Cancelling first keeps a single ticker running when start or resume is called
        // repeatedly.
        job?.cancel()
        job = (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // Runs until cancelled or until the lifecycle scope ends, since Int.MAX_VALUE
            // half-second ticks never realistically finish.
            repeat(Int.MAX_VALUE) {
                delay(500)
                // RETRY matches neither inner branch, so the reconnecting text set by setStats
                // stays.
                if (currentStats != IxmeRioWebRTCStatsType.NORMAL) {
                    if (currentStats == IxmeRioWebRTCStatsType.FRAME_DROPPED) {
                        timeView.text = context.getString(R.string.ixmerio_webrtc_stats_frames_dropped)
                    } else if (currentStats == IxmeRioWebRTCStatsType.FAILED) {
                        timeView.text = context.getString(R.string.ixmerio_webrtc_stats_failed_to_stream)
                    }
                } else {
                    setTimeText()
                }
            }
        }
    }

    private fun setTimeText() {
        // Before start or after stop there is no base time, so the label is left as it is.
        if (startMillis <= 0) return
        // Example: 3,725,000 ms elapsed gives 3725 s, which is 5 seconds, 62 total minutes, 2
        // minutes and 1 hour, so the hour format is used.
        val spentTotalSecond = (System.currentTimeMillis() - startMillis) / 1000
        val second = spentTotalSecond % 60
        val spentTotalMinutes = spentTotalSecond / 60
        val minutes = spentTotalMinutes % 60
        val hours = spentTotalMinutes / 60
        if (hours >= 1) {
            timeView.text = context.getString(R.string.ixmerio_webrtc_elapse_time_hour, hours, minutes, second)
        } else {
            timeView.text = context.getString(R.string.ixmerio_webrtc_elapse_time, minutes, second)
        }
    }

    private fun cancelTask() {
        job?.cancel()
    }

    fun setStats(stats: IxmeRioWebRTCStatsType) {
        currentStats = stats
        when (stats) {
            IxmeRioWebRTCStatsType.NORMAL -> {
                statsView.setImageResource(R.drawable.ic_webrtc_network_fine_ixmerio)
                setTimeText()
            }
            IxmeRioWebRTCStatsType.FRAME_DROPPED -> {
                statsView.setImageResource(R.drawable.ic_webrtc_network_warn_ixmerio)
                timeView.text = context.getString(R.string.ixmerio_webrtc_stats_frames_dropped)
            }
            IxmeRioWebRTCStatsType.FAILED -> {
                statsView.setImageResource(R.drawable.ic_webrtc_network_error_ixmerio)
                timeView.text = context.getString(R.string.ixmerio_webrtc_stats_failed_to_stream)
            }
            IxmeRioWebRTCStatsType.RETRY -> {
                // Resource id 0 clears the icon.
                statsView.setImageResource(0)
                timeView.text = context.getString(R.string.ixmerio_webrtc_stats_reconnecting)
            }
        }
    }

    fun setInitialized() {
        currentStats = IxmeRioWebRTCStatsType.NORMAL
        statsView.setImageResource(R.drawable.ic_webrtc_network_fine_ixmerio)
        timeView.text = context.getString(R.string.ixmerio_webrtc_stats_normal)
    }

    /**
     * Uses the unstable text, but a running ticker replaces it within 500 ms with the
     * failed-to-stream text.
     */
    fun setFailed() {
        currentStats = IxmeRioWebRTCStatsType.FAILED
        statsView.setImageResource(R.drawable.ic_webrtc_network_error_ixmerio)
        timeView.text = context.getString(R.string.ixmerio_webrtc_stats_unstable)
    }

    fun start() {
        startMillis = System.currentTimeMillis()
        spentMillis = 0L
        isStreaming = true
        startTask()
    }

    fun pause() {
        if (!isStreaming) return
        // Example: started at 10,000 and paused at 25,000 gives spentMillis 15,000. Resuming at
        // 40,000 sets startMillis to 25,000, so the clock continues from 15 s.
        spentMillis = System.currentTimeMillis() - startMillis
        cancelTask()
    }

    fun resume() {
        if (!isStreaming) return
        startMillis = System.currentTimeMillis() - spentMillis
        startTask()
    }

    /**
     * Resets the stopwatch fully. Under RETRY the current label is left unchanged.
     */
    fun stop() {
        cancelTask()
        isStreaming = false
        startMillis = 0L
        spentMillis = 0L
        when (currentStats) {
            IxmeRioWebRTCStatsType.NORMAL -> {
                timeView.text = context.getString(R.string.ixmerio_webrtc_stats_normal)
            }

            IxmeRioWebRTCStatsType.FRAME_DROPPED -> {
                timeView.text = context.getString(R.string.ixmerio_webrtc_stats_frames_dropped)
            }

            IxmeRioWebRTCStatsType.FAILED -> {
                timeView.text = context.getString(R.string.ixmerio_webrtc_stats_failed_to_stream)
            }

            IxmeRioWebRTCStatsType.RETRY -> {}
        }
    }

    /**
     * Only stops the ticker. Status and stopwatch values are kept.
     */
    fun dispose() {
        cancelTask()
    }

}
