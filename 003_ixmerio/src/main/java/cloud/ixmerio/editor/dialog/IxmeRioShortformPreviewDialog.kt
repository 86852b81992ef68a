/*
 * Shows a full-screen black dialog that plays the video at path with its title, description and
 * hashtags, and replays it from the start each time it ends while the dialog is showing. The first
 * STATE_READY event sets the seek bar's range and starts playback. While the video plays, a
 * coroutine in the owner's lifecycleScope copies the player position into the seek bar. Dragging
 * the bar pauses playback, sends debounced seeks and resumes on release. A lifecycle observer
 * follows the owner's pause, resume and destroy, and dismiss cancels polling, releases the player
 * and removes that observer.
 */
package cloud.ixmerio.editor.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.editor.upload.tag.IxmeRioTagView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IxmeRioShortformPreviewDialog constructor(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val path: String,
    private val title: String,
    private val description: String,
    private val tags: List<String>
) : Dialog(context) {

    private val player: IxmeRioExoPlayer by lazy { findViewById(R.id.player) }
    private val tvTitle: TextView by lazy { findViewById(R.id.tvTitle) }
    private val tvDesc: TextView by lazy { findViewById(R.id.tvDesc) }
    private val tagView: IxmeRioTagView by lazy { findViewById(R.id.tagView) }
    private val seekBar: SeekBar by lazy { findViewById(R.id.seekbar) }
    private val btPlay: View by lazy { findViewById(R.id.btPlay) }
    private val btClose: View by lazy { findViewById(R.id.btClose) }

    /**
     * Only one polling job is kept, and startVideo cancels the previous one before launching
     * another, so two loops never write the seek bar at once.
     */
    private var seekBarUpdateJob: Job? = null

    /**
     * Makes only the first STATE_READY start playback; later ready states only refresh
     * seekBar.max.
     */
    private var autoStarted = false

    /**
     * The seek bar's scale is the player's position scale, because max is set from getDuration and
     * progress from getCurrentPosition, so progress passes straight to seekTo after a 100 ms
     * debounce in the owner's scope.
     */
    private val seekToThrottle = debounce<Long>(100L, lifecycleOwner.lifecycleScope) { pos ->
        debugIxmeRioLog("SEND_COMMENT")
        player.seekTo(pos)
    }

    /**
     * Polls in the owner's lifecycleScope every 10 ms until startVideo, pauseVideo, dismiss or
     * scope cancellation stops it.
     */
    private fun getSeekBarJob() = lifecycleOwner.lifecycleScope.launch {
        if (!isActive) {
            this@IxmeRioShortformPreviewDialog.cancel()
            return@launch
        }
        try {
            // The loop effectively runs until cancelled, and delay is the suspension point where
            // cancellation ends it.
            for (i in 0 until Int.MAX_VALUE) {
                // Position is copied only while playing, so a paused bar keeps the user's drag
                // position.
                if (player.isPlaying()) {
                    seekBar.progress = player.getCurrentPosition().toInt()
                }
                delay(10)
            }
        } catch (e: Exception) {
            // Cancelling the job ends the progress updates
        }
    }

    private fun init() {
        player.initializePlayer()
        player.addListener(object : IxmeRioExoPlayer.Listener() {
            override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                when (state) {
                    IxmeRioExoPlayer.State.STATE_READY -> {
                        // The Long duration is narrowed to Int to become the bar's range.
                        seekBar.max = player.getDuration().toInt()
                        if (!autoStarted) {
                            autoStarted = true
                            startVideo()
                        }
                    }

                    IxmeRioExoPlayer.State.STATE_ENDED -> {
                        // Waits 300 ms and then restarts from 0, but skips the restart if the
                        // dialog was dismissed meanwhile, because dismiss has already released the
                        // player.
                        lifecycleOwner.lifecycleScope.launch {
                            delay(300)
                            if (!isShowing) return@launch
                            player.seekTo(0)
                            player.playVideo()
                        }
                    }

                    else -> {}
                }
            }

            // This listener only hides btPlay; the tap handler is what shows it again.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    btPlay.visibility = View.GONE
                }
            }


        })
        player.prepareVideo(path)
    }

    private fun startVideo() {
        player.playVideo()
        seekBarUpdateJob?.cancel()
        seekBarUpdateJob = getSeekBarJob()
        seekBarUpdateJob?.start()
    }

    /**
     * Cancelling polling here leaves the bar exactly where playback stopped.
     */
    private fun pauseVideo() {
        player.pauseVideo()
        seekBarUpdateJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_short_form_preview_ixmerio)
        // Fills the screen on black with no dimming of the window behind.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // On tablets the whole frame fits; on other devices the video zooms to fill the screen.
        if (context.isTablet()) {
            player.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        } else {
            player.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
        }
        player.setOnClickListener {
            if (player.isPlaying()) {
                btPlay.visibility = View.VISIBLE
                pauseVideo()
            } else {
                btPlay.visibility = View.GONE
                startVideo()
            }
        }

        tvTitle.text = title
        tvDesc.text = description
        // Each tag is prefixed, so "travel" is shown as "#travel", and the tag view is read-only.
        tagView.setTagList(tags.map {
            "#$it"
        })
        tagView.setEditable(false)

        tvTitle.visibility = if (title.isNotEmpty()) View.VISIBLE else View.GONE
        tvDesc.visibility = if (description.isNotEmpty()) View.VISIBLE else View.GONE
        tagView.visibility = if (tags.isNotEmpty()) View.VISIBLE else View.GONE


        btClose.setOnClickListener {
            dismiss()
        }

        // Padding values are raw pixels, not dp.
        seekBar.setPadding(20, 0, 20, 0)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    seekToThrottle(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                pauseVideo()
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                startVideo()
            }
        })

        // The observer is removed again in dismiss; while registered, an ON_RESUME from the owner
        // restarts playback even if the user had paused it.
        lifecycleOwner.lifecycle.addObserver(observer)

        init()
    }

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                startVideo()
            }

            Lifecycle.Event.ON_PAUSE -> {
                pauseVideo()
            }

            // Releases the player if the owner is destroyed while the dialog is still shown.
            Lifecycle.Event.ON_DESTROY -> {
                player.stopVideo()
                player.releasePlayer()
            }

            else -> {}
        }
    }

    /**
     * The window is dismissed first, then polling stops and the player is stopped and released.
     */
    override fun dismiss() {
        super.dismiss()
        seekBarUpdateJob?.cancel()
        player.stopVideo()
        player.releasePlayer()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
