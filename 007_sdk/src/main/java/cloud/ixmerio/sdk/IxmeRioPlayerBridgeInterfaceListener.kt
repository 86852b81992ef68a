/*
 * Declares the callbacks a player bridge invokes on its listener: received commands with JSON
 * data, campaign join, redirect and status events, sound, vibration and deeplinks, video layout
 * and playback control, stream URLs, sharing and errors. Most return Unit; isPlaying and isMuted
 * report state back, and getWebLogCallback supplies a function that takes a string.
 */
package cloud.ixmerio.sdk

interface IxmeRioPlayerBridgeInterfaceListener {
    fun onReceivedCommand(context: android.content.Context, command: String, data: org.json.JSONObject)
    fun onSuccessCampaignJoin()
    fun willRedirectCampaign(ck: String)
    fun onConfigReceived(videoAspectRatio: String)
    fun vibrate(type: String)
    fun playSound(alias: String, url: String)
    fun stopSound(alias: String)
    fun openDeeplink(scheme: android.net.Uri)
    /**
     * Position and size arrive as four integers, together with a centerCrop flag.
     */
    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop: Boolean)
    fun setScreenOrientation(orientation: String)
    fun onChangedVideoExpanded(videoExpanded: Boolean)
    fun videoInitialized()
    fun posterImageDownload(url: String?)
    fun setLiveStreamUrl(url: String?)
    fun setRtcDiscoveryUrl(url: String?)
    fun setRtcSignalingUrl(url: String?)
    fun setEgressProtocolsUrl(data: cloud.ixmerio.sdk.IxmeRioPlayerEgressProtocolsUrl?)
    fun isPlaying(): Boolean
    fun isMuted(): Boolean
    fun playVideoByWeb()
    fun play()
    fun pause()
    fun reloadVideo()
    fun navigation(url: String?)
    fun downloadCoupon(id: String?)
    fun close()
    fun setSwipeDown(isEnabled: Boolean)
    fun setIsPlayingVideo(isPlayingVideo: Boolean)
    fun seekTo(value: Float)
    fun onPIPClicked()
    fun onChatClicked()
    fun written(result: Int)
    fun setConfiguration(payload: String)
    fun customAction(obj: org.json.JSONObject)
    fun onClickShareButton(data: cloud.ixmerio.sdk.IxmeRioPlayerShareData)
    fun onCampaignStatusChanged(status: String)
    fun error(error: cloud.ixmerio.sdk.common.IxmeRioCommonError)
    fun setUserName(payload: String)
    fun setVideoMute(isMuted: Boolean)
    fun setPlaybackSpeed(rate: Float)
    fun onChangedActivityType(activityType: String)
    fun onChangedResolution(resolution: String)
    /**
     * Returns a function that accepts one string, instead of taking the string directly.
     */
    fun getWebLogCallback(): (String) -> Unit
}
