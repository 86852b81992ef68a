/*
 * Internal contract a player backend implements so the SDK can create, configure, load and control
 * playback. initializePlayer takes caching, audio focus, adaptive-quality thresholds and buffer
 * sizes. Sources load through prepareHlsVideo or one of two RTC prepare methods. togglePlayerType
 * switches between the RTC path and the other one. Duration and position queries return Long
 * values.
 */
package cloud.ixmerio.sdk

import android.view.View
import androidx.annotation.FloatRange
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

internal interface IxmeRioPlayerListener {
    fun onCreate()
    fun onDestroy()
    /**
     * The annotation limits volume to the range 0.0 through 1.0, inclusive at both ends.
     */
    fun setVolume(@FloatRange(from = 0.0,to = 1.0) volume: Float)
    fun setResizeMode(resize: IxmeRioExoPlayer.ResizeMode)
    fun isPlaying() : Boolean
    fun initializePlayer(
        isCached: Boolean,
        handleAudioFocus: Boolean,
        minDurationForQualityIncreaseMs: Int,
        maxDurationForQualityDecreaseMs: Int,
        minDurationToRetainAfterDiscardMs: Int,
        bandwidthFraction: Float,
        bufferedFractionToLiveEdgeForQualityIncrease: Float,
        minBufferMs: Int,
        maxBufferMs: Int,
        bufferForPlaybackMs: Int,
        bufferForPlaybackAfterRebufferMs: Int
    )
    fun seekTo(positionMs: Long)
    fun prepareHlsVideo(url : String)
    fun prepareRtcDiscoveryVideo(url : String)
    fun prepareRtcSignalingVideo(url : String)
    fun playVideo()
    fun stopVideo()
    fun pauseVideo()
    fun releaseVideo()
    fun getDuration(): Long
    fun getCurrentPosition(): Long
    /**
     * Speed must be strictly above zero, because fromInclusive is false and so 0.0 itself is
     * outside the range.
     */
    fun setPlaybackSpeed(@FloatRange(from = 0.0, fromInclusive = false) speed: Float)
    fun setDeviceMuted(isDeviceMuted: Boolean)
    fun gainAudio()
    fun releaseAudio()
    fun isInitPlayer() : Boolean
    fun getCurrentPlayerView(): View?
    fun togglePlayerType(isWebRTC: Boolean)
    fun onChangedResolution(resolution: String)
}
