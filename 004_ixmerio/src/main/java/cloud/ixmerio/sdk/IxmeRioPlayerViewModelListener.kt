/*
 * Declares what a player view model can ask its host to do: playback control, player setup,
 * picture-in-picture, chat input, sharing, orientation and system bar handling. Default arguments
 * on enterPIP, initializePlayer and sendSafeAreaOnRotationChanged let callers pass only the values
 * they change.
 */
package cloud.ixmerio.sdk

import android.view.Surface

interface IxmeRioPlayerViewModelListener {
    fun showPosterImage(url:String?,isHidePlayerView:Boolean)

    fun showShareSheet(shareData: IxmeRioPlayerShareData)

    fun showChatInputView()

    fun setChatInputViewInfo(hint:String?,
                             btnText:String?,
                             maxLength:Int?)

    fun checkAccessibility()

    fun clearChatInput()

    fun enterPIP(isCalledByWeb: Boolean = false)

    fun enterPipOrSkip()

    fun isAllowedPip(): Boolean

    /**
     * Overriding implementations cannot redeclare these defaults in Kotlin; they inherit the
     * values declared here, such as bandwidthFraction 0.55 and maxBufferMs 6000.
     */
    fun initializePlayer(
        isCached: Boolean = false,
        handleAudioFocus: Boolean = false,
        minDurationForQualityIncreaseMs:Int = 2000,
        maxDurationForQualityDecreaseMs:Int = 25000,
        minDurationToRetainAfterDiscardMs:Int = 12000,
        bandwidthFraction:Float = 0.55f,
        bufferedFractionToLiveEdgeForQualityIncrease:Float = 0.375f,
        minBufferMs:Int = 2000,
        maxBufferMs:Int = 6000,
        bufferForPlaybackMs:Int = 2000,
        bufferForPlaybackAfterRebufferMs:Int = 1000,
    )
    fun closeInternal()

    fun initializeWeb()

    fun seekTo(milliseconds: Long)

    fun prepareVideo(videoUrl: String?)

    fun isPlaying(): Boolean

    fun isMuted(): Boolean

    fun playVideo()

    fun pauseVideo()

    fun stopVideo()

    fun releasePlayer()

    fun resetPlayer()

    fun duration(): Long

    fun setPlaybackSpeed(value: Float)

    fun close()

    fun isChatInputViewShown():Boolean

    fun deviceMute()

    /**
     * This overload takes integer width and height; the other setAspectRatio takes a ratio string
     * and a landscape flag.
     */
    fun setAspectRatio(width: Int, height:Int, withEnterOsPip:Boolean)

    fun showPlayerView()

    fun hidePlayerView()

    /**
     * onComplete defaults to null, so callers can ignore the Boolean result.
     */
    fun moveToFront(onComplete: ((Boolean) -> Unit)?=null)

    fun mute(mute: Boolean)

    fun gainAudio()

    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop:Boolean)

    fun setScreenOrientation(mode: String?)

    fun setFixedPortrait()

    fun setVideoExpanded(isExpanded: Boolean)

    fun setLandscapeMode()

    fun resetInternalProperty()

    fun setStatusBarOption()
    fun setNavigationBarOption()

    fun resetStatusBarOption()
    fun resetNavigationBarOption()
    /**
     * With no argument the rotation passed is Surface.ROTATION_0, the device's natural
     * orientation.
     */
    fun sendSafeAreaOnRotationChanged(changedOrientation: Int = Surface.ROTATION_0)

    fun setAspectRatio(ratio: String, isLandscape: Boolean)
    fun isPlayerInit(): Boolean
}
