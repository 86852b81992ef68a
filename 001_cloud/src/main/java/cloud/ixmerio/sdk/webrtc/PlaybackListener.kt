/*
 * Turns player events into view updates for the WebRTC player activity and passes most of them on
 * to its view model. The first rendered frame fades out the transition image. State changes take
 * or release audio unless mixing with others. When playback stops with a live stream URL set, the
 * current video frame is copied into the error image so the picture stays visible.
 */
package cloud.ixmerio.sdk.webrtc

import android.graphics.Color
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.IxmeRioBasePlayer
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class PlaybackListener(
    private val activity: IxmeRioWebRTCPlayerActivity
) : IxmeRioExoPlayer.Listener() {

    /**
     * Holds the pending frame-grab coroutine, so a later stop or a resume can cancel it before it
     * shows an old frame.
     */
    private var errorBitmapJob: Job? = null

    override fun onRenderedFirstFrame() {
        debugIxmeRioLog("onRenderedFirstFrame")
        // The fade runs only when the transition image is showing; the black background is set
        // either way.
        if (activity.transitionImageView.visibility == View.VISIBLE) {
            val transitionImageView = activity.transitionImageView
            AnimationUtils.loadAnimation(activity, R.anim.ixmerio_fade_out)
                .apply {
                    // Delays the start of the fade by 300 ms after the first frame.
                    startOffset = 300
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            activity.lifecycleScope.launch {
                                activity.transitionImageView.visibility = View.INVISIBLE
                            }
                        }
                    })
                    transitionImageView.startAnimation(this)
                }
        }
        activity.playerView.setBackgroundColor(Color.BLACK)
    }


    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        debugIxmeRioLog("onPlaybackStateChanged : ${state.name}")
        activity.viewModel.onPlaybackStateChanged(state)
        // The view model gets every state change, and only the audio handling below is skipped
        // when mixing.
        if (IxmeRioBasePlayer.isMixWithOthers()) {
            return
        }

        // Ready takes audio, idle or ended releases it, and any other state leaves audio as it is.
        when (state) {
            IxmeRioExoPlayer.State.STATE_READY -> activity.playerView.gainAudio()
            IxmeRioExoPlayer.State.STATE_IDLE, IxmeRioExoPlayer.State.STATE_ENDED -> activity.playerView.releaseAudio()
            else -> {}
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        activity.viewModel.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            errorBitmapJob?.cancel()
            activity.errorImageView.visibility = View.INVISIBLE
        } else {
            // A null URL also returns here, because the check is `!= true`; with no stream URL, no
            // frame is kept.
            if (activity.viewModel.liveStreamUrl?.isNotEmpty() != true) {
                return
            }
            errorBitmapJob?.cancel()
            // Keep the last rendered frame on screen while playback is stopped
            errorBitmapJob = activity.lifecycleScope.launch {
                // The bitmap is grabbed on the main thread. It is null when the surface is not a
                // TextureView or has no frame, and then nothing is shown.
                val bitmap = withContext(Dispatchers.Main) {
                    (activity.playerView.videoSurfaceView as? TextureView)?.bitmap
                }
                if (bitmap != null) {
                    activity.errorImageView.setImageBitmap(bitmap)
                    activity.errorImageView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        // Reports every player error to the view model as an HLS player error, without passing the
        // exception on.
        activity.viewModel.onHLSPlayerError()
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
        activity.viewModel.onPlayWhenReadyChanged(
            activity,
            playWhenReady,
            reason
        )
    }

    override fun onMetadata(jsonObject: JSONObject?) {
        // A null metadata object is dropped, and any other is sent on as its JSON string.
        if (jsonObject != null) {
            activity.viewModel.sendVideoMetadataUpdated(jsonObject.toString())
        }
    }
}
