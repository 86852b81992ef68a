/*
 * Overlays a three-step countdown with a draining bar, run as a coroutine in the hosting
 * LifecycleOwner's scope. The cancel button, stop, or the owner reaching ON_STOP cancel the loop
 * and fire the stored cancel callback. A normal finish clears the callback, and detaching drops
 * the job without calling it. The view is invisible except while a countdown runs.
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

internal class IxmeRioWebRTCStreamerProgress @JvmOverloads constructor(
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
		inflate(context, R.layout.view_webrtc_streamer_progress_ixmerio, this)
	}

	private val progressBar by lazy {
		view.findViewById<ProgressBar>(R.id.progressStartStream)
	}

	internal val countText by lazy {
		view.findViewById<TextView>(R.id.progressCount)
	}

	private val cancelButton by lazy {
		view.findViewById<View>(R.id.progressCancel)
	}

	private var progress = 0

	private val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
		when (event) {
			Lifecycle.Event.ON_STOP -> {
				stop()
			}

			else -> {

			}
		}
	}

	private var job : Job? = null

	internal var cancelCallback : (() -> Unit)? = null
	init {
		setProgress(0)
		(context as? LifecycleOwner)?.lifecycle?.addObserver(observer)
		cancelButton.setOnClickListener {
			stop()
		}
		visibility = INVISIBLE
	}

	// The bar is filled in reverse, so the stored value is inverted.
	private fun getProgress() : Int{
		return 100 - progressBar.progress
	}

	/**
	 * The bar is drawn inverted, so 0 fills it and 100 empties it; the plain value is kept in
	 * progress.
	 */
	internal fun setProgress(value : Int) {
		progressBar.progress = 100 - value
		this.progress = value
	}

	fun start(successCallback : () -> Unit, finishCallback : () -> Unit, cancelCallback: (() -> Unit)? = null) {
		// A second start while one is running is ignored, and the first call's callbacks stay in
		// effect.
		if (job?.isActive == true) {
			return
		}
		visibility = VISIBLE
		job = (context as? LifecycleOwner)?.lifecycleScope?.launch(
			Dispatchers.Main) {
			// One tick per delay; each countdown step lasts CONST_REPEAT_MILLIS.
			val repeatCount = (CONST_REPEAT_MILLIS / CONST_REPEAT_DELAY).toInt()
			// With 125 ticks per step, 375 ticks run: i from 0 to 124 shows 3, 125 to 249 shows 2,
			// 250 to 374 shows 1; for example, i = 62 sets progress 49.
			for (i in 0 until repeatCount * MAX_COUNT) {
				delay(CONST_REPEAT_DELAY)
				setProgress((i % repeatCount) * 100 / repeatCount)
				countText.text = "${MAX_COUNT - i / repeatCount}"
				// Fires once, when the display turns from 3 to 2.
				if (i == repeatCount) {
					successCallback.invoke()
				}
			}
			finishCallback.invoke()
			visibility = INVISIBLE
			// Cleared so that a later stop after a normal finish does not report a cancel.
			this@IxmeRioWebRTCStreamerProgress.cancelCallback = null
		}
		// This is set before the first tick, because the loop starts with a delay.
		this.cancelCallback = cancelCallback
	}

	fun stop() {
		job?.cancel()
		job = null
		cancelCallback?.invoke()
		cancelCallback = null
		visibility = INVISIBLE
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// Unlike stop, this does not call cancelCallback.
		job?.cancel()
		job = null
	}
}
