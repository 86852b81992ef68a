/*
 * Shows a three-step countdown overlay with a draining progress bar and reports when it reaches
 * its midpoint, finishes or is cancelled. start launches a main-thread coroutine on the host's
 * lifecycle scope that ticks every few milliseconds, updating the bar and the count text. stop
 * runs from the cancel button or the host's ON_STOP event: it cancels that job and fires the
 * stored cancel callback.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.JvmOverloads

internal class IxmeRioWebRTCDirectStreamerProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val MAX_COUNT = 3
        private const val CONST_REPEAT_MILLIS = 1250L
        private const val CONST_REPEAT_DELAY = 10L
    }

    private val view by lazy {
        inflate(context, R.layout.view_webrtc_direct_streamer_progress_ixmerio, this)
    }

    private val progressBar by lazy { view.findViewById<ProgressBar>(R.id.directProgressStartStream) }
    private val countText by lazy { view.findViewById<TextView>(R.id.directProgressCount) }
    private val cancelButton by lazy { view.findViewById<View>(R.id.directProgressCancel) }

    /**
     * The bar shows the inverse of this value, so as progress climbs from 0 toward 99 the bar
     * drains from 100 toward 1.
     */
    private var progress = 0
        get() = 100 - progressBar.progress
        set(value) {
            progressBar.progress = 100 - value
            field = value
        }

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> stop()
            else -> {}
        }
    }
    private var job: Job? = null
    private var cancelCallback: (() -> Unit)? = null

    init {
        progress = 0
        (context as? LifecycleOwner)?.lifecycle?.addObserver(observer)
        cancelButton.setOnClickListener {
            stop()
        }
        visibility = View.INVISIBLE
    }

    fun start(successCallback: () -> Unit, finishCallback: () -> Unit, cancelCallback: (() -> Unit)? = null) {
        // A call made while a countdown is running is ignored, so the first set of callbacks stays
        // in place.
        if (job?.isActive == true) {
            return
        }
        visibility = View.VISIBLE

        job = (context as? LifecycleOwner)?.lifecycleScope?.launch(Dispatchers.Main) {
            // number of delay ticks per counted second
            val ticksPerCount = (CONST_REPEAT_MILLIS / CONST_REPEAT_DELAY).toInt()
            // With 125 ticks per count this runs 375 ticks; at tick 200, progress is 75*100/125 =
            // 60 and the text reads 3 - 1 = 2.
            repeat(MAX_COUNT * ticksPerCount) {
                delay(CONST_REPEAT_DELAY)
                progress = (it % ticksPerCount) * 100 / ticksPerCount
                countText.text = (MAX_COUNT - it / ticksPerCount).toString()
                // Tick 125 is the first tick of the second count, so success fires once, about
                // 1.25 seconds in.
                if (it == ticksPerCount) {
                    successCallback()
                }
            }
            finishCallback()
            visibility = View.INVISIBLE
            // Cleared so that a stop after a normal finish does not report a cancel.
            this@IxmeRioWebRTCDirectStreamerProgress.cancelCallback = null
        }
        // Stored after launching; the coroutine waits at its first delay before it could clear it.
        this@IxmeRioWebRTCDirectStreamerProgress.cancelCallback = cancelCallback
    }

    fun stop() {
        job?.cancel()
        job = null
        cancelCallback?.invoke()
        cancelCallback = null
        visibility = View.INVISIBLE
    }

    /**
     * Unlike stop, this cancels without firing the cancel callback.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel()
        job = null
    }
}
