/*
 * Declares what a player view model can ask its host to do: show a poster, share sheet, chat input
 * and log viewer, enter picture-in-picture, set up and drive playback, control audio, and adjust
 * layout and orientation.
 */
package cloud.ixmerio.sdk

internal interface IxmeRioPlayerViewModelListener {
    fun showPosterImage(url: String?, isHidePlayerView: Boolean)
    fun showShareSheet(url: String)
    fun showChatInputView()
    fun setChatInputViewInfo(hint: String, btnText: String, maxLength: Int)
    fun checkAccessibility()
    fun clearChatInput()
    fun enterPIP(isCalledByWeb: Boolean = false)
    fun enterPipOrSkip()
    /**
     * Durations are in milliseconds and bandwidth and live-edge values are fractions. Overrides
     * inherit these defaults and cannot declare their own, so a bare call always gets, for
     * example, a 2000 ms minimum and 6000 ms maximum buffer.
     */
    fun initializePlayer(
        isCached: Boolean = false,
        handleAudioFocus: Boolean = false,
        minDurationForQualityIncreaseMs: Int = 2000,
        maxDurationForQualityDecreaseMs: Int = 25000,
        minDurationToRetainAfterDiscardMs: Int = 12000,
        bandwidthFraction: Float = 0.55f,
        bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f,
        minBufferMs: Int = 2000,
        maxBufferMs: Int = 6000,
        bufferForPlaybackMs: Int = 2000,
        bufferForPlaybackAfterRebufferMs: Int = 1000,
    )
    fun seekTo(positionMs: Long)
    fun prepareVideo(url: String)
    fun isPlaying(): Boolean
    fun isMuted() : Boolean
    fun playVideo()
    fun pauseVideo()
    fun stopVideo()
    fun releasePlayer()
    fun resetPlayer()
    fun duration(): Long
    fun setPlaybackSpeed(rate: Float)
    fun close()
    fun isChatInputViewShown():Boolean
    fun deviceMute()
    /**
     * The two setAspectRatio overloads are chosen by argument types: two integers plus a
     * picture-in-picture flag here, or a ratio string plus a landscape flag below.
     */
    fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean)
    fun showPlayerView()
    fun hidePlayerView()
    fun moveToFront()
    fun mute(isMuted: Boolean)
    fun gainAudio()
    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean)
    fun setScreenOrientation(orientation: String?)
    fun setFixedPortrait()
    fun setVideoExpanded(isExpanded: Boolean)
    fun setLandscapeMode()
    fun resetInternalProperty()
    fun setStatusBarTransparent()
    fun sendSafeAreaOnRotationChanged(rotation: Int = 0)
    fun setAspectRatio(ratio: String, isLandscape: Boolean)
    fun isPlayerInit():Boolean
    fun showIxmeRioLogViewer()

}
