/*
 * Declares the callback contract a host implements to receive the SDK's commands: playback control
 * and queries, video layout and orientation, sounds, navigation and deeplinks, campaign and
 * configuration events, sharing and errors. Most members are commands that return nothing, while a
 * few query methods return values to the caller.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every member is abstract with no default body, so an implementation must supply all of them,
 * except showNativeDebug, setSounds and setReplayVideoSize, which the page bridge no longer calls
 * and which do nothing by default.
 */
interface IxmeRioAppInterfaceListener {
  fun getLibraryVersionName(): String
  /**
   * Returns a function rather than handling a message directly, so the caller can keep it and
   * invoke it once per log string.
   */
  fun getWebLogCallback() : (String) -> Unit
  fun onReceivedCommand(context: Context, command: String, data: JSONObject)
  fun onSuccessCampaignJoin()
  fun willRedirectCampaign(ck: String)
  fun showNativeDebug() {}
  fun onConfigReceived(videoAspectRatio: String)
  fun vibrate(type: String)
  fun setSounds(context: Context, sounds: JSONArray) {}
  fun playSound(alias: String, url: String)
  fun stopSound(alias: String)
  fun openDeeplink(scheme: Uri)
  fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop: Boolean)
  fun setScreenOrientation(orientation: String)
  fun onChangedVideoExpanded(videoExpanded: Boolean)
  fun videoInitialized()
  /**
   * Several of these take nullable strings, so an implementation must handle null, such as an
   * absent URL or coupon id.
   */
  fun posterImageDownload(url: String?)
  fun setLiveStreamUrl(url: String?)
  /**
   * Unlike the commands around them, these must answer synchronously with the current player
   * state.
   */
  fun isPlaying() : Boolean
  fun isMuted() : Boolean
  fun playVideoByWeb(): Unit
  fun play()
  fun pause()
  fun reloadVideo()
  fun navigation(url: String?)
  fun downloadCoupon(id: String?)
  fun close()
  fun setSwipeDown(isEnabled: Boolean)
  fun setReplayVideoSize(width: Int, height: Int) {}
  fun setIsPlayingVideo(isPlayingVideo: Boolean)
  fun seekTo(value: Float)
  fun onPIPClicked()
  fun onChatClicked()
  fun written(result: Int)
  fun setConfiguration(payload: String)
  fun onClickShareButton(data: IxmeRioPlayerShareData)
  fun customAction(obj: JSONObject)
  fun onCampaignStatusChanged(status: String)
  fun error(error: IxmeRioCommonError)
  fun setUserName(payload: String)
  fun setVideoMute(isMuted: Boolean)
  fun setPlaybackSpeed(rate: Float)
  fun onChangedActivityType(activityType: String)
}
