/*
 * Defines the two-sided contract for a video screen. The View side exposes player control, chat
 * input, picture-in-picture, orientation, layout and logging operations, plus queries such as
 * isPlaying and duration. The Presenter side receives player callbacks, lifecycle steps, headset,
 * Bluetooth and phone-call changes, and answers queries such as ratio, replay mode and campaign
 * status. Both are plain interfaces, so every member must be implemented, and the default
 * arguments declared here are the ones every caller sees.
 */
package cloud.ixmerio.sdk

import android.content.Intent

import androidx.fragment.app.FragmentManager

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import org.json.JSONObject

interface VideoViewContract {
    interface View{
        val fm: FragmentManager

        /**
         * Overrides inherit these defaults and may not declare their own. The arithmetic defaults
         * evaluate to 6000 for retryMaxDelayMs and 2000 for templateLoadRetryDelayMs.
         */
        fun initializePlayer(
            autoPlay: Boolean = false,
            mute: Boolean = false,
            minBufferMs: Int = 2000,
            maxBufferMs: Int = 25000,
            bufferForPlaybackMs: Int = 12000,
            minHeightRatio: Float = 0.55f,
            maxHeightRatio: Float = 0.375f,
            retryMinDelayMs: Int = 2000,
            retryMaxDelayMs: Int = 1000 * 6,
            templateLoadRetryDelayMs: Int = 1000 * 2,
            templateLoadRetryDelayIntervalMs: Int = 1000
        )

        fun isPlaying(): Boolean
        fun playVideo()
        fun pauseVideo()
        fun stopVideo()
        fun prepareVideo(videoUrl: String)
        fun releasePlayer()
        fun resetPlayer()
        fun duration() : Long
        fun seekTo(position: Long)
        fun setPlaybackSpeed(speed:Float)
        fun close()
        fun isChatInputViewShown() : Boolean
        fun showChatInputView()
        fun setChatInputViewInfo(chatInputTitle: String, chatInputPlaceholder: String, maxInputLength: Int)
        fun setLandscapeMode()
        fun deviceMute()
        /**
         * Calls through the interface that omit force pass false.
         */
        fun enterPIP(force: Boolean = false)
        fun enterPipOrSkip()
        /**
         * Overloaded by the String-based setAspectRatio further down, and both take the same
         * animated flag.
         */
        fun setAspectRatio(width: Int, height: Int, animated: Boolean)
        fun showPlayerView()
        fun hidePlayerView()
        fun moveToFront()
        fun clearChatInput()
        fun mute(isMute: Boolean)
        fun gainAudio()
        fun setVideoPosition(
            width: Int,
            height: Int,
            left: Int,
            top: Int,
            animated: Boolean
        )

        fun setVideoExpanded(isExpanded: Boolean)
        fun setScreenOrientation(type:String?)

        /**
         * Omitting statusBarHeight passes 0 as the height.
         */
        fun sendSafeAreaOnRotationChanged(statusBarHeight:Int = 0)

        fun isPlayerInit() : Boolean
        fun setAspectRatio(aspectRatio: String, animated: Boolean)
        fun landingComplete()
        fun setFixedPortrait()
        fun setStatusBarTransparent()
        fun showIxmeRioLogViewer()
        fun checkAccessibility()
        fun showPosterImage(url: String?, fit: Boolean)
        fun showShareSheet(msgSend: String)
        fun resetInternalProperty()
    }
    /**
     * Also acts as the IxmeRioAppInterfaceListener, so one object must implement both sets of
     * callbacks.
     */
    interface Presenter: IxmeRioAppInterfaceListener {
        fun playWithPrepare()
        fun retryVideoPlay()
        fun isSwipeDown(): Boolean

        /**
         * These callbacks mirror the player's events, with state and change reason typed by
         * IxmeRioExoPlayer's nested types.
         */
        fun videoTimeUpdated(time:Float)
        fun metadataUpdated(message:String)
        fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State)
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onPlayerError()
        fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
        )
        fun onKeyboardHide()
        fun setChatListMarginBottom(margin: Int)
        fun onActivityBackPressed()
        fun onCreate()
        fun sendChatMessage(message: String)
        fun headsetOff()
        fun headsetPlugAction(action: Intent)
        fun bluetoothHeadsetConnectionStateChanged(action: Intent)
        fun callStateOffHook()
        fun callStateIdle()
        fun callStateRinging()
        fun onPIPModeChanged(isInPictureInPictureMode: Boolean)
        fun isReplayMode(): Boolean
        fun setRatio(width: Int, height: Int, animated: Boolean)
        fun getRatio(): Float
        fun onStart()
        fun onStop()
        fun destroy()
        fun getCampaignStatus(): String

        /**
         * Overloaded by the JSONObject version below. A call with a bare null second argument
         * matches both, so that argument must carry a type.
         */
        fun sendCommandMessage(target: String?, action: String?)

        fun sendCommandMessage(id: String?, action: JSONObject?)
        fun isLandscapeVideo(): Boolean
        /**
         * Margins come in top, left, right, bottom order, which differs from setVideoPosition's
         * width, height, left, top order.
         */
        fun setSafeAreaMargin(
            top: Int,
            left: Int,
            right: Int,
            bottom: Int,
            rotation: Int
        )
        fun getPipAspectRatio(): String
    }
}
