/*
 * Declares both sides of the player screen's presenter and view split, with no implementation.
 * Presenter gathers the inputs: screen lifecycle, picture-in-picture changes, headset and call
 * state, player callbacks typed with the ExoPlayer wrapper's State and PlayWhenReadyChangeReason,
 * and chat and back-press events. View exposes what the presenter can order: player setup and
 * playback, aspect ratio and position, orientation and status bar, chat input, sharing and PiP
 * entry. Adding a method to either interface obliges every implementer to supply it.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import androidx.fragment.app.FragmentManager
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.PlayWhenReadyChangeReason
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State
import org.json.JSONObject

/**
 * This is the contract between the presenter and the player screen. The presenter also receives
 * app interface callbacks through IxmeRioAppInterfaceListener.
 */
interface VideoViewContract {
    interface Presenter:IxmeRioAppInterfaceListener{
        fun onCreate()
        fun destroy()
        fun onPIPModeChanged(isPIPMode:Boolean)
        fun headsetOff()
        /**
         * The headset and Bluetooth methods receive the broadcast Intent itself so an implementer
         * can read its extras; headsetOff and the three call-state methods take no arguments.
         */
        fun headsetPlugAction(intent: Intent)
        fun bluetoothHeadsetConnectionStateChanged(intent: Intent)
        fun callStateIdle()
        fun callStateOffHook()
        fun callStateRinging()
        fun playWithPrepare()
        fun retryVideoPlay()
        fun isSwipeDown():Boolean
        fun videoTimeUpdated(currentTime:Float)
        fun metadataUpdated(metadataString:String)
        fun onPlaybackStateChanged(state: State)
        fun onIsPlayingChanged(isPlaying:Boolean)
        fun onPlayerError()
        fun onPlayWhenReadyChanged(playWhenReady:Boolean,playWhenReadyChangeReason:PlayWhenReadyChangeReason)
        fun onKeyboardHide()
        fun setChatListMarginBottom(marginBottom:Int)
        fun onActivityBackPressed()
        fun sendChatMessage(message:String)
        fun isReplayMode():Boolean
        fun setRatio(width:Int,height:Int,animated:Boolean)
        fun getRatio():Float
        fun onStart()
        fun onStop()
        fun getCampaignStatus():String
        /**
         * The two sendCommandMessage overloads differ only in their second parameter's type, so a
         * call passing a bare null there is ambiguous in Kotlin and needs a typed argument, for
         * example null as String?.
         */
        fun sendCommandMessage(cmd:String?,action:String?)
        fun sendCommandMessage(cmd:String?,data: JSONObject?)
        fun isLandscapeVideo():Boolean
        fun setSafeAreaMargin(top:Int,right:Int,bottom:Int,left:Int,bottomSheetPadding:Int)
        fun getPipAspectRatio():String
    }
    /**
     * Inside VideoViewContract this View means the nested interface, not android.view.View.
     */
    interface View {
        fun showPosterImage(posterImageUrl:String?,isLoading:Boolean)
        fun showShareSheet(shareText:String)
        fun showChatInputView()
        fun setChatInputViewInfo(chatPlaceHolder:String,chatHint:String,chatMaxLength:Int)
        fun checkAccessibility()
        fun clearChatInput()
        /**
         * Defaults declared on an interface apply to calls made through it; overriding
         * implementations inherit them and cannot declare their own.
         */
        fun enterPIP(isAutoEnter:Boolean=  false)
        fun enterPipOrSkip()
        /**
         * Every parameter has a default, so initializePlayer() alone buffers between 2 000 and 6
         * 000 ms, starts after 2 000 ms buffered or 1 000 ms after a rebuffer, uses bandwidth
         * fraction 0.55 and leaves audio focus unhandled.
         */
        fun initializePlayer(
            _isReplayCached: Boolean = false,
            _handleAudioFocus:Boolean = false,
            _minDurationForQualityIncreaseMs:Int=2_000,
            _maxDurationForQualityDecreaseMs:Int=25_000,
            _minDurationToRetainAfterDiscardMs:Int=12_000,
            _bandwidthFraction:Float=0.55f,
            _bufferedFractionToLiveEdgeForQualityIncrease:Float = 0.375f,
            _minBufferMs:Int = 2_000,
            _maxBufferMs:Int = 6_000,
            _bufferForPlaybackMs:Int=2_000,
            _bufferForPlaybackAfterRebufferMs:Int=1_000
        )
        fun seekTo(timeMs:Long)
        fun prepareVideo(url:String)
        fun isPlaying():Boolean
        fun playVideo()
        fun pauseVideo()
        fun stopVideo()
        fun releasePlayer()
        fun resetPlayer()
        fun duration():Long
        fun setPlaybackSpeed(speed:Float);
        fun close()
        fun isChatInputViewShown():Boolean
        fun deviceMute()
        /**
         * setAspectRatio is overloaded: width and height with an animation flag, or a ratio string
         * paired with a landscape flag.
         */
        fun setAspectRatio(width:Int,height:Int,animated:Boolean)
        fun showPlayerView()
        fun hidePlayerView()
        fun moveToFront()
        fun getFm():FragmentManager
        fun mute(muted:Boolean)
        fun gainAudio()
        fun setVideoPosition(left:Int,top:Int,right:Int,bottom:Int,animated:Boolean)
        fun setScreenOrientation(orientationValue:String?)
        fun setFixedPortrait()
        fun setVideoExpanded(isExpanded:Boolean)
        fun setLandscapeMode()
        fun resetInternalProperty()
        fun setStatusBarTransparent()
        /**
         * With no argument the bottom margin sent is 0.
         */
        fun sendSafeAreaOnRotationChanged(videoBottomMargin: Int=0)
        fun setAspectRatio(ratio:String,isLandscape:Boolean)
        fun landingComplete()
        fun isPlayerInit():Boolean
        fun showIxmeRioLogViewer()
    }
}
