/*
 * Plays a live HLS stream through an IxmeRioExoPlayer view and passes its events to the shared
 * view model. The base activity drives everything through playerViewListener. Most of its members
 * call straight through to playerView. onCreate sets up audio-focus callbacks, reopens this
 * activity in full mode on request, and keeps viewModel.liveStreamUrl in step with campaign
 * metadata. initializePlayer builds the player and attaches the listeners that fade out the
 * transition image, move audio focus with playback state, show a captured last frame while
 * stopped, and report HTTP failures.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundWebView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Player screen backed by IxmeRioExoPlayer. The resolution and WebRTC callbacks do nothing here,
 * so the listener's delegations to them have no effect.
 */
internal class IxmeRioPlayerActivity : IxmeRioBasePlayerActivity(), IxmeRioPlayerViewModelListener {
    override fun onChangedResolution(resolution: String) {}
    override fun togglePlayerType(isWebRTC: Boolean) {}
    override val layoutResource = R.layout.activity_live_player_ixmerio

    /**
     * Adapter that the base activity calls for every player operation; each member goes through
     * playerView, so the layout must contain R.id.playerView before any of them is used.
     */
    override val playerViewListener = object : IxmeRioPlayerListener{
        override val currentPlayerView: View
            get() = playerView

        override fun onCreate() {
            playerView.setOnAudioFocusChangeListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener {
                override fun onGain() {
                    // When the player mixes with other audio, focus changes are ignored and the
                    // view model is never asked to react to them.
                    if (IxmeRioBasePlayer.isMixWithOthers()) return
                    viewModel.gainAudioFocus(this@IxmeRioPlayerActivity)
                }
                override fun onLoss() {
                    if (IxmeRioBasePlayer.isMixWithOthers()) return
                    viewModel.lossAudioFocus(this@IxmeRioPlayerActivity)
                }
            })
            // Starts a new full-mode instance of this activity only when status is not already
            // Full. Status is set before startActivity, so repeated emissions while the new screen
            // opens do not launch duplicates.
            IxmeRioBasePlayer.setFullModeLiveData.observeForStatic(this@IxmeRioPlayerActivity){
                if (IxmeRioBasePlayer.status != IxmeRioPlayerMode.Full) {
                    IxmeRioBasePlayer.status = IxmeRioPlayerMode.Full
                    val intent = Intent(
                        this@IxmeRioPlayerActivity,
                        IxmeRioPlayerActivity::class.java
                    ).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("enterFull", true)
                    }
                    startActivity(intent)
                }
            }
            // The stream URL is replaced only when metadata has a non-null, non-empty URL that
            // differs from the current one and the orientation is not LANDSCAPE. Null metadata, a
            // landscape stream or an unchanged URL leave liveStreamUrl as it was.
            viewModel.campaignMetaDataSuccessLiveData.observe(this@IxmeRioPlayerActivity){ liveInfo ->
                val liveUrl = liveInfo?.liveUrl
                if(liveUrl != null && liveInfo?.orientation != IxmeRioPlayerLiveOrientation.LANDSCAPE){
                    if(liveUrl.isNotEmpty() && liveUrl != viewModel.liveStreamUrl){
                        viewModel.liveStreamUrl = liveUrl
                    }
                }
            }
        }
        override fun onDestroy() {}

        override fun setVolume(volume: Float){
            playerView.setVolume(volume)
        }

        override fun setResizeMode(resize: IxmeRioExoPlayer.ResizeMode){
            playerView.setResizeMode(resize)
        }

        override val isPlaying: Boolean
            get() = playerView.isPlaying


        // The tuning values are passed through in the same order. The listeners are attached only
        // after the player has been initialized.
        override fun initializePlayer(isCached: Boolean, handleAudioFocus: Boolean, minDurationForQualityIncreaseMs: Int, maxDurationForQualityDecreaseMs: Int, minDurationToRetainAfterDiscardMs: Int, bandwidthFraction: Float, bufferedFractionToLiveEdgeForQualityIncrease: Float, minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) {
            playerView.initializePlayer(
                isCached,
                handleAudioFocus,
                minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs,
                bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs)
            playerView.addListener(object : IxmeRioExoPlayer.Listener() {
                // Holds the pending last-frame capture so a later play or stop change can cancel
                // it before it shows a stale image.
                var errorBitmapJob : Job?=null

                override fun onRenderedFirstFrame() {
                    debugIxmeRioLog("onRenderedFirstFrame")
                    // The fade runs only if the transition image is still visible, and starts 300
                    // ms after the first frame. Without the end callback the image would reappear
                    // after the animation, because only the visibility change hides it for good.
                    if (this@IxmeRioPlayerActivity.transitionImageView.isVisible) {
                        transitionImageView.startAnimation(
                            AnimationUtils.loadAnimation(
                                this@IxmeRioPlayerActivity,
                                R.anim.ixmerio_fade_out
                            ).apply {
                                startOffset = 300
                                setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation?) {}
                                    override fun onAnimationEnd(animation: Animation?) {
                                        // Launched in lifecycleScope, so the visibility change
                                        // runs on the main thread and is tied to the activity's
                                        // lifecycle.
                                        lifecycleScope.launch {
                                            transitionImageView.visibility = View.INVISIBLE
                                        }
                                    }

                                    override fun onAnimationRepeat(animation: Animation?) {}
                                })
                            }
                        )
                    }
                    // Once video is rendering, the area around letterboxed content is painted
                    // black.
                    playerView.setBackgroundColor(Color.BLACK)
                }



                override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                    debugIxmeRioLog("onPlaybackStateChanged : ${state.name}")
                    // The view model hears every state change, even when audio mixing is on. Only
                    // the focus handling below is skipped in that case.
                    viewModel.onPlaybackStateChanged(state)
                    val audioPlayer = this@IxmeRioPlayerActivity.playerView
                    if (IxmeRioBasePlayer.isMixWithOthers()) return
                    // READY takes audio focus, while ENDED and IDLE give it up. Other states, such
                    // as buffering, keep whatever focus is held.
                    when (state) {
                        IxmeRioExoPlayer.State.STATE_READY -> {
                            audioPlayer.gainAudio()
                        }

                        IxmeRioExoPlayer.State.STATE_ENDED,
                        IxmeRioExoPlayer.State.STATE_IDLE -> {
                            audioPlayer.releaseAudio()
                        }

                        else -> {}
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    viewModel.onIsPlayingChanged(isPlaying)
                    // Starting playback cancels any pending capture and hides the frozen frame, so
                    // the live video is not covered.
                    if (isPlaying){
                        errorBitmapJob?.cancel()
                        this@IxmeRioPlayerActivity.errorImageView.visibility = View.INVISIBLE
                    }
                    else{
                        // Without a stream URL there is no frame worth freezing, so the error
                        // image is left as it is.
                        if(!viewModel.isLiveStreamUrlNotEmpty()) return
                        errorBitmapJob?.cancel()
                        // Show the last rendered frame while playback is stopped
                        errorBitmapJob = lifecycleScope.launch {
                            // Copying the bitmap runs on the main thread. If the surface is not a
                            // TextureView, the result is null and nothing is shown.
                            val capturedImage = withContext(Dispatchers.Main){
                                (playerView.videoSurfaceView as? TextureView)?.bitmap
                            }
                            // If the capture returns no bitmap, the error image keeps its previous
                            // content and visibility.
                            capturedImage?.let {
                                errorImageView.setImageBitmap(it)
                                this@IxmeRioPlayerActivity.errorImageView.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                    // Every player exception is reported the same way, as an HLS error, whatever
                    // its cause.
                    viewModel.onHLSPlayerError()
                }

                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean,
                    reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
                ) {
                    viewModel.onPlayWhenReadyChanged(this@IxmeRioPlayerActivity, playWhenReady, reason)
                }

                override fun onMetadata(jsonObject: JSONObject?) {
                    // Metadata without a JSON object is dropped; otherwise it is passed on as its
                    // JSON text.
                    if(jsonObject != null){
                        viewModel.sendVideoMetadataUpdated(jsonObject.toString())
                    }
                }

            })
            // A 404 with an unknown duration (below zero) hides the player and is also reported,
            // because 404 lies outside 200..299. A 500 is only reported, and a 204 does nothing.
            playerView.setIxmeRioExoEventListener { responseCode ->
                // A missing stream without a known duration hides the player
                if (responseCode == 404 && playerView.duration < 0L) {
                    this@IxmeRioPlayerActivity.hidePlayerView()
                }
                if(responseCode !in 200..299){
                    viewModel.onVideoError(
                        mapOf(
                        "liveUrl" to viewModel.liveStreamUrl,
                        "reason" to responseCode.toString()
                    ))
                }
            }
        }

        override fun seekTo(positionMs: Long){
            playerView.seekTo(positionMs)
        }

        override fun prepareHlsVideo(url: String) {
            playerView.prepareVideo(url)
        }
        // HLS is the only source this player prepares; the RTC entry points do nothing.
        override fun prepareRtcDiscoveryVideo(url: String) {}
        override fun prepareRtcSignalingVideo(url: String) {}
        override fun playVideo() {
            playerView.playVideo()
        }

        override fun stopVideo() {
            playerView.stopVideo()
        }

        override fun pauseVideo() {
            playerView.pauseVideo()
        }

        override fun releaseVideo() {
            playerView.releasePlayer()
        }

        override val duration: Long
            get() = playerView.duration

        override val currentPosition: Long
            get() = playerView.currentPosition

        override fun setPlaybackSpeed(speed: Float) {
            playerView.setPlaybackSpeed(speed)
        }

        override fun setDeviceMuted(isDeviceMuted: Boolean) {
            playerView.setDeviceMuted(isDeviceMuted)
        }

        override fun gainAudio() {
            playerView.gainAudio()
        }

        override fun releaseAudio() {
            playerView.releaseAudio()
        }

        override val isInitPlayer: Boolean
            get() = playerView.isInitPlayer
        override fun togglePlayerType(isWebRTC: Boolean) {
            this@IxmeRioPlayerActivity.togglePlayerType(isWebRTC)
        }
        override fun onChangedResolution(resolution: String) {
          this@IxmeRioPlayerActivity.onChangedResolution(resolution)
        }
    }

    /**
     * Each access looks the view up again with findViewById instead of caching it, so these
     * properties reflect whatever layoutResource inflated.
     */
    private val playerView: IxmeRioExoPlayer
        get() = findViewById(R.id.playerView)
    override val webView: IxmeRioPlayerWebView
        get() = findViewById(R.id.playerWebView)
    override val backgroundWebView: IxmeRioPlayerBackgroundWebView
        get() = findViewById(R.id.backgroundWebView)
    override val transitionImageView: ImageView
        get() = findViewById(R.id.transitionImage)
    override val progressBar: IxmeRioCommonProgressBar
        get() = findViewById(R.id.progressBar)
    override val imageProgress: ImageView
        get() = findViewById(R.id.ivProgress)
    override val errorImageView: ImageView
        get() = findViewById(R.id.errorImage)
    override val playerViewParent: View
        get() = findViewById(R.id.playerViewParent)

    companion object {
        @JvmStatic
        fun intent(context: Context, webViewUrl: String, ixmerioSessionId: String): Intent {
            val intent = Intent(context, IxmeRioPlayerActivity::class.java)
            return IxmeRioBasePlayerActivity.intent(intent,webViewUrl,ixmerioSessionId)
        }
    }
}
