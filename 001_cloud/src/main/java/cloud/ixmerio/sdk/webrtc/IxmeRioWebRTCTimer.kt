/*
 * Measures how long a stream has run for a lifecycle owner. In NORMAL mode it sends the elapsed
 * milliseconds to a callback every 500 ms on the main thread. start() stamps the start time.
 * pause() and resume(), which ON_STOP and ON_RESUME also call while streaming, move startMillis so
 * that time spent stopped is not counted. Other modes send one stats value with a null time and no
 * ticker. ON_DESTROY resets the state, cancels the ticker and removes the observer.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebRTCTimer(private val lifecycleOwner: LifecycleOwner) {
    private var timerJob: Job? = null
    private var timerCallback: ((IxmeRioDirectWebRTCStats) -> Unit)? = null
    /**
     * Set by pause() only when a ticker was running, so resume() restarts the ticker with the
     * saved mode and callback.
     */
    private var resumeTicker = false
    private var startMillis = 0L
    /**
     * Holds the elapsed time frozen at pause, so resume() can rebuild startMillis from it.
     */
    private var spentMillis = 0L
    private var isStreaming: Boolean = false

    private var currentStats: IxmeRioWebRTCStatsType = IxmeRioWebRTCStatsType.NORMAL
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_DESTROY -> releaseLifecycle()
            Lifecycle.Event.ON_RESUME -> if (isStreaming) resume()
            Lifecycle.Event.ON_STOP -> if (isStreaming) pause()
            else -> Unit
        }
    }


    init {
        setInitialized()
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    private fun releaseLifecycle() {
        destroy()
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }

    private fun setInitialized() {
        currentStats = IxmeRioWebRTCStatsType.NORMAL
    }

    internal fun getTime(): Long {
        // A startMillis of 0 means not started or destroyed, and the time reads 0.
        if (startMillis > 0) {
            return System.currentTimeMillis() - startMillis
        }
        return 0
    }

    fun start() {
        startMillis = System.currentTimeMillis()
        spentMillis = 0L
        isStreaming = true
    }

    fun pause() {
        // Calls made before start() or after destroy() are ignored, so a lifecycle stop while idle
        // changes nothing.
        if(!isStreaming) return

        spentMillis = System.currentTimeMillis() - startMillis
        if (timerJob?.isActive == true) resumeTicker = true
        timerJob?.cancel()
    }

    fun destroy() {
        isStreaming = false
        startMillis = 0L
        spentMillis = 0L
        timerJob?.cancel()
    }

    fun resume() {
        if(!isStreaming) return

        // Example: start at 1000 and pause at 4000 gives spent 3000. Resume at 10000 sets
        // startMillis to 7000, so getTime() at 10500 returns 3500.
        startMillis = System.currentTimeMillis() - spentMillis
        val callback = timerCallback
        if (resumeTicker && callback != null) setTimerMode(currentStats, callback)
        resumeTicker = false
    }

    /**
     * With the default status, the last mode is reused, which is how resume() restarts the same
     * mode.
     */
    fun setTimerMode(status: IxmeRioWebRTCStatsType = currentStats, callback: (IxmeRioDirectWebRTCStats) -> Unit) {
        currentStats = status
        timerCallback = callback
        resumeTicker = false
        // The old ticker is cancelled first, so only one job ever calls a callback.
        timerJob?.cancel()
        if (currentStats != IxmeRioWebRTCStatsType.NORMAL) {
            callback(IxmeRioDirectWebRTCStats(status, null))
        } else {
            timerJob = lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                // The loop has no practical end. It stops through cancel() or when lifecycleScope
                // is cancelled at destroy.
                repeat(Int.MAX_VALUE) {
                    delay(500)
                    callback(IxmeRioDirectWebRTCStats(status, getTime()))
                }
            }
        }
    }

    /**
     * Stops ticking and reports zero, but leaves startMillis and isStreaming as they are.
     */
    fun initTimer(callback: (IxmeRioDirectWebRTCStats) -> Unit) {
        timerJob?.cancel()
        callback(IxmeRioDirectWebRTCStats(IxmeRioWebRTCStatsType.NORMAL, 0))
    }
}
