/*
 * Declares the calls a view model makes on its player screen without holding the screen itself:
 * playback control, preparing an HLS or WebRTC source, layout and orientation, chat input, PIP and
 * sharing. Five members return a value the caller can read back (isChatInputViewShown, duration,
 * isMuted, isPlayerInit, isPlaying); every other member returns Unit.
 */
package cloud.ixmerio.sdk

/**
 * What IxmeRioBasePlayerViewModel asks of its player screen (IxmeRioBasePlayerActivity and its
 * subclasses): the second-generation counterpart of IxmeRioPlayerViewModelListener, with HLS and
 * WebRTC sources and the player type switch.
 */
interface IxmeRioBasePlayerViewModelListener {
    fun checkAccessibility()
    fun clearChatInput()
    fun isChatInputViewShown(): Boolean
    fun deviceMute()
    fun resetPlayer()
    fun close()
    fun duration(): Long
    fun enterPIP(isCalledByWeb: Boolean)
    fun enterPipOrSkip()
    fun gainAudio()
    fun hidePlayerView()
    /**
     * Takes all buffering and quality-switching settings in one call. Most are Int durations in
     * milliseconds, so implementers must keep these same-typed parameters in order.
     */
    fun initializePlayer(
        isCacheReplay: Boolean,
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
    fun initializeWeb()
    fun isMuted(): Boolean
    fun isPlayerInit(): Boolean
    fun isPlaying(): Boolean
    fun moveToFront()
    fun mute(isMuted: Boolean)
    fun onChangedResolution(resolution: String)
    fun pauseVideo()
    fun playVideo()
    /**
     * Each source kind has its own prepare call, and each takes a nullable URL, so an
     * implementation must cope with a missing address.
     */
    fun prepareHlsVideo(url: String?)
    fun prepareRtcDiscoveryVideo(url: String?)
    fun prepareRtcSignalingVideo(url: String?)
    fun releaseVideo()
    fun resetInternalProperty()
    fun resetStatusBarOption()
    fun seekTo(positionMs: Long)
    fun sendSafeAreaOnRotationChanged(rotation: Int)
    fun setAspectRatio(ratio: String, isLandscapeVideo: Boolean)
    /**
     * Overloads the string-based ratio above: this one takes the ratio as two integers and also
     * carries whether to enter PIP.
     */
    fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean)
    fun setChatInputViewInfo(hint: String?, btnText: String?, maxLength: Int?)
    fun setFixedPortrait()
    fun setLandscapeMode()
    fun setPlaybackSpeed(rate: Float)
    fun setScreenOrientation(orientation: String?)
    fun setStatusBarOption()
    fun setVideoExpanded(isExpanded: Boolean)
    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean)
    fun showChatInputView()
    fun showPlayerView()
    fun showPosterImage(url: String?, isHidePlayerView: Boolean)
    fun showShareSheet(data: IxmeRioPlayerShareData)
    fun stopVideo()
    fun togglePlayerType(isWebRTC: Boolean)
}
