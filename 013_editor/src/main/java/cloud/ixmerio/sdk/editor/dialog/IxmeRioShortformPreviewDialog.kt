/*
 * Shows a full-screen preview of the video at path, with its title, description and read-only
 * tags, and a seek bar that follows playback. onCreate sets up the views, picks a resize mode from
 * the video's size, registers an observer on the host's lifecycle and then calls init, which
 * prepares the player. When the player first reports ready, the seek bar's max is set to the
 * duration and playback starts. Reaching the end seeks back to zero and starts again, so the clip
 * loops.
 * startVideo starts the seek bar polling job, pauseVideo and dismiss cancel it, and
 * dismiss stops and releases the player.
 */
package cloud.ixmerio.sdk.editor.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.upload.tag.IxmeRioTagView
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IxmeRioShortformPreviewDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val path: String,
    private val title: String,
    private val description: String,
    private val tags: List<String>
) : IxmeRioBaseDialog(context, R.style.Theme_IxmeRioSDK_Common) {

    /**
     * Views are looked up lazily, so none of them may be touched before setContentView runs in
     * onCreate.
     */
    private val player: IxmeRioExoPlayer by lazy { findViewById(R.id.player) }
    private val tvTitle: TextView by lazy { findViewById(R.id.tvTitle) }
    private val tvDesc: TextView by lazy { findViewById(R.id.tvDesc) }
    private val tagView: IxmeRioTagView by lazy { findViewById(R.id.tagView) }
    private val seekBar: SeekBar by lazy { findViewById(R.id.seekbar) }
    private val btPlay: View by lazy { findViewById(R.id.btPlay) }
    private val btClose: View by lazy { findViewById(R.id.btClose) }

    /**
     * Seek positions from user drags pass through the debounce helper with 100 on the host's scope
     * before the player seeks, so a burst of progress events is not each turned into a seek.
     */
    private val seekToThrottle = debounce<Long>(100, lifecycleOwner.lifecycleScope) {
        debugIxmeRioLog("SEND_COMMENT")
        player.seekTo(it)
    }

    /**
     * Holds the current polling job. startVideo replaces it and pauseVideo cancels it.
     */
    private var seekBarJob: Job? = null

    private var autoStarted = false

    // Keeps the seek bar in sync with the playback position while playing
    private fun launchSeekBarJob(): Job = lifecycleOwner.lifecycleScope.launch {
        if (!isActive) {
            this@IxmeRioShortformPreviewDialog.cancel()
            return@launch
        }
        try {
            // Every 10 ms while playing, this copies the current position into progress. It uses
            // the same unit as the duration that sets max, so the thumb tracks the clip. The loop
            // ends only when the job is cancelled.
            repeat(Int.MAX_VALUE) {
                if (player.isPlaying()) seekBar.progress = player.getCurrentPosition().toInt()
                delay(10)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Follows the host owner's lifecycle, not the dialog's. Resume restarts playback, pause halts
     * it along with the poller, and destroy stops and releases the player.
     */
    private val observer = LifecycleEventObserver { source, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> startVideo()
            Lifecycle.Event.ON_PAUSE -> pauseVideo()
            Lifecycle.Event.ON_DESTROY -> {
                player.stopVideo()
                player.releasePlayer()
            }
            else -> {}
        }
    }

    private fun init() {
        player.initializePlayer()
        player.addListener(object : IxmeRioExoPlayer.Listener() {
            override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                when (state) {
                    IxmeRioExoPlayer.State.STATE_READY -> {
                        // The duration is narrowed to Int for the seek bar's range, and progress
                        // is widened back to Long when seeking.
                        seekBar.max = player.getDuration().toInt()
                        if (!autoStarted) {
                            autoStarted = true
                            startVideo()
                        }
                    }
                    IxmeRioExoPlayer.State.STATE_ENDED -> {
                        // Seeking to 0 and starting again makes the preview loop instead of
                        // stopping on the last frame.
                        lifecycleOwner.lifecycleScope.launch {
                            player.seekTo(0L)
                            startVideo()
                        }
                    }
                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // This only hides the play button. Only the tap handler shows it again, when it
                // pauses.
                if (isPlaying) {
                    btPlay.setVisibility(View.GONE)
                }
            }
        })
        // The listener is added before preparing, so the ready state cannot arrive with no one
        // listening.
        player.prepareVideo(path)
    }

    private fun startVideo() {
        player.playVideo()
        // Cancelling first keeps a single poller. Otherwise calling startVideo twice, for example
        // on ready and then on resume, would leave two loops writing progress.
        seekBarJob?.cancel()
        seekBarJob = launchSeekBarJob()
    }

    private fun pauseVideo() {
        player.pauseVideo()
        seekBarJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_short_form_preview_ixmerio)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        lifecycleOwner.lifecycleScope.launch {
            val size = Uri.parse(path).getSize(context)
            // Tablets and landscape videos, for example 1920x1080, use FIT. Portrait videos on
            // phones, for example 1080x1920, fill the view with ZOOM.
            if (context.isTablet() || size.width > size.height) {
                player.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            } else {
                player.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            }
        }

        player.setShutterBackgroundColor(Color.BLACK)
        player.setOnClickListener {
            if (player.isPlaying()) {
                btPlay.setVisibility(View.VISIBLE)
                pauseVideo()
            } else {
                btPlay.setVisibility(View.GONE)
                startVideo()
            }
        }
        tvTitle.text = title
        tvDesc.text = description
        // Each tag is trimmed and prefixed, so " sale " is shown as #sale.
        tagView.setTagList(tags.map { "#${it.trim()}" })
        tagView.setEditable(false)
        // An empty title, description or tag list collapses its view.
        tvTitle.setVisibility(if (title.isNotEmpty()) View.VISIBLE else View.GONE)
        tvDesc.setVisibility(if (description.isNotEmpty()) View.VISIBLE else View.GONE)
        tagView.setVisibility(if (tags.isNotEmpty()) View.VISIBLE else View.GONE)

        btClose.setOnClickListener { dismiss() }

        seekBar.setPadding(20, 0, 20,0)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Progress set by the poller arrives with fromUser false, so it never triggers a
                // seek.
                if (fromUser) {
                    seekToThrottle(progress.toLong())
                }
            }

            // Pausing during a drag stops the poller from overwriting the thumb. Letting go
            // resumes playback through startVideo.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                pauseVideo()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                startVideo()
            }
        })

        // The observer is registered before init, so lifecycle events during preparation already
        // drive playback.
        lifecycleOwner.lifecycle.addObserver(observer)
        init()
    }

    override fun dismiss() {
        super.dismiss()
        seekBarJob?.cancel()
        player.stopVideo()
        player.releasePlayer()
        // Removing the observer keeps later host lifecycle events from reaching the player after
        // it has been released.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
