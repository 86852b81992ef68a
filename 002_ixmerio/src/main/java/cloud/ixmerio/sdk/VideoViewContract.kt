/*
 * Defines the two sides of the video screen's view–presenter split. View lists the player, UI and
 * window operations the presenter drives, and Presenter lists the lifecycle, device, call-state,
 * player and chat events the view reports back. Presenter also extends
 * IxmeRioAppInterfaceListener, so one implementing object receives both sets of callbacks.
 */
package cloud.ixmerio.sdk

import android.content.Intent

import androidx.fragment.app.FragmentManager

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import org.json.JSONObject

interface VideoViewContract {
    interface View {
        fun showPosterImage(url: String?, isHidePlayerView: Boolean)
        fun showShareSheet(url:String)
        fun showChatInputView()
        fun setChatInputViewInfo(hint: String, btnText: String, maxLength: Int)

        fun checkAccessibility(): Unit

        fun clearChatInput()

        /**
         * isCalledByWeb defaults to false, so native callers may omit it.
         */
        fun  enterPIP(isCalledByWeb: Boolean = false)
        fun enterPipOrSkip()

        /**
         * Every argument has a default, so callers name only what they change. The buffer defaults
         * are ordered 1 000 ≤ 2 000 ≤ 2 000 ≤ 6 000 ms (after-rebuffer, for-playback, min, max).
         */
        fun initializePlayer(
            isCached: Boolean = false,
            handleAudioFocus: Boolean = false,
            minDurationForQualityIncreaseMs: Int = 2_000,
            maxDurationForQualityDecreaseMs: Int = 25_000,
            minDurationToRetainAfterDiscardMs: Int = 12_000,
            bandwidthFraction: Float = 0.55f,
            bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f,
            minBufferMs: Int = 2_000,
            maxBufferMs: Int = 6_000,
            bufferForPlaybackMs: Int = 2_000,
            bufferForPlaybackAfterRebufferMs: Int = 1_000,
        )

        fun seekTo(positionMs: Long)
        fun prepareVideo(url: String)
        fun isPlaying() : Boolean
        fun playVideo()
        fun pauseVideo()

        fun stopVideo()
        fun releasePlayer()
        fun resetPlayer()

        fun duration() : Long

        fun setPlaybackSpeed(rate: Float)

        fun close()

        fun isChatInputViewShown(): Boolean

        fun deviceMute()

        /**
         * Integer ratio with a flag for also entering picture-in-picture, whereas the overload
         * below takes the ratio as a string plus orientation.
         */
        fun setAspectRatio(numerator: Int , denominator : Int , withEnterPip : Boolean) : Unit

        fun showPlayerView()

        fun hidePlayerView()

        fun moveToFront()

        val fm: FragmentManager

        fun mute(_isMuted: Boolean): Unit

        fun gainAudio()

        fun setVideoPosition(x:Int , y:Int, width: Int, height: Int, isCenterCrop: Boolean)
        fun setScreenOrientation(orientation: String?)

        fun setFixedPortrait()

        fun setVideoExpanded(isExpanded: Boolean)

        fun setLandscapeMode()

        fun resetInternalProperty()

        fun setStatusBarTransparent()

        /**
         * Rotation defaults to 0 when the caller has none to pass.
         */
        fun sendSafeAreaOnRotationChanged(rotation: Int = 0)

        fun setAspectRatio(ratio: String, isLandscape: Boolean)

        fun landingComplete()

        fun isPlayerInit(): Boolean

        fun showIxmeRioLogViewer()
    }

    /**
     * Implementations must also handle every IxmeRioAppInterfaceListener callback.
     */
    interface Presenter : IxmeRioAppInterfaceListener{
        fun onCreate()
        fun destroy()

        fun onPIPModeChanged(isInPictureInPictureMode: Boolean)
        fun headsetOff()

        fun headsetPlugAction(intent: Intent)
        fun bluetoothHeadsetConnectionStateChanged(intent: Intent)

        fun callStateIdle()
        fun callStateOffHook()
        fun callStateRinging()

        fun playWithPrepare()

        fun retryVideoPlay()

        fun isSwipeDown() : Boolean

        fun videoTimeUpdated(sec: Float)
        fun metadataUpdated(json: String)
        fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State)
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onPlayerError()
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason)

        fun onKeyboardHide()
        fun setChatListMarginBottom(height : Int): Unit

        fun onActivityBackPressed()

        fun sendChatMessage(message: String)

        fun isReplayMode(): Boolean

        /**
         * Ratio arrives as two integers here but getRatio returns a single Float, so the
         * implementation owns the division.
         */
        fun setRatio(numerator: Int, denominator: Int, withEnterPip: Boolean)

        fun getRatio():Float

        fun onStart()

        fun onStop()

        fun getCampaignStatus(): String

        /**
         * Two overloads, mirroring WebViewCallback.sendCommandMessage, which takes either raw JSON
         * text or a JSONObject.
         */
        fun sendCommandMessage(command: String?, payload: String?)

        fun sendCommandMessage(command: String?, jsonObject: JSONObject?)

        fun isLandscapeVideo() : Boolean

        fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, rotation: Int)

        /**
         * Returned as a String, unlike getRatio.
         */
        fun getPipAspectRatio() : String
    }
}
