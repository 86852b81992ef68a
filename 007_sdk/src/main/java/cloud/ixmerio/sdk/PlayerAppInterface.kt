/*
 * Turns commands from the web player bridge into changes on the native player view. The web layer
 * calls these listener methods; each one either updates state held on the view (stream URLs,
 * config metadata, buffer settings, mute, play position) or calls into the view, its
 * playerViewListener, its handler or back into the web view. setConfiguration fills configMetaData
 * and the buffer fields. Stream URL setters that arrive later use configMetaData to decide whether
 * an HLS URL or a WebRTC URL takes effect. Among the three stream-source fields, only the one
 * being applied ends up holding a URL. Share taps are serialized through an AtomicBoolean kept on
 * the view.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps no mutable state of its own. Every setting it changes lives on view, so several bridge
 * calls can build on one another across time.
 */
internal class PlayerAppInterface(
    private val view: IxmeRioBasePlayerView,
    private val webView: IxmeRioBasePlayerWebView
) : IxmeRioPlayerBridgeInterfaceListener {

    private fun showShareSheet(callback: () -> Unit, lock: AtomicBoolean) {

        // 이미 true이면 showShareSheet 호출하지 않음
        if (lock.getAndSet(true)) {
            return
        }

        view.lifecycleScope.launch(Dispatchers.Main) { showShareSheetTask(callback, view, lock) }
    }

    override fun getWebLogCallback(): ((String) -> Unit) {
        return defaultWebLogCallback
    }

    /**
     * A payload that IxmeRioLog.Data cannot parse is not logged. Every command, EVENT_LOG
     * included, still reaches handler.onReceivedCommand afterwards.
     */
    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        if(command == "EVENT_LOG"){
            IxmeRioLog.Data.fromJSONObject(data)?.let {
                view.handler.log(it)
                view.handler.onEvent(context, it)
            }
        }
        view.handler.onReceivedCommand(context,command,data)
    }

    override fun onSuccessCampaignJoin() {
        return
    }

    override fun willRedirectCampaign(ck: String) {
        view.campaignKey = ck
    }

    override fun onConfigReceived(videoAspectRatio: String) {
        view.setVideoAspectRatio(videoAspectRatio)
    }


    override fun vibrate(type: String) {
        view.vibrateTask(type)
    }

    override fun playSound(alias: String, url: String) {
    }

    override fun stopSound(alias: String) {
    }

    /**
     * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. If no app can
     * handle the URI, the ActivityNotFoundException is logged and not rethrown.
     */
    override fun openDeeplink(scheme: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, scheme)
        if (view.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            view.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    override fun setVideoPosition(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        centerCrop: Boolean
    ) {
        // Web layout coordinates are ignored in picture-in-picture mode, so the video keeps its
        // PiP placement.
        if (view.isPipMode) return
        view.setVideoPosition(x, y, width, height, centerCrop)
    }

    override fun setScreenOrientation(orientation: String) {
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
    }

    /**
     * Tells the web page the video is ready and pushes the current network type, skipped while the
     * LiveData holds null. It then marks the view initialized and syncs mute, where a null mute
     * state counts as unmuted.
     */
    override fun videoInitialized() {
        webView.videoInitialized()
        IxmeRioNetworkChecker.networkTypeLiveData.value?.let {
            webView.onChangedNetworkCapability(it)
        }
        view.isVideoInitialized = true

        webView.setVideoMute(isMuted())
    }

    /**
     * A null URL is ignored. With no live stream URL set, the error image is hidden and the player
     * view is made transparent so the poster shows through.
     */
    override fun posterImageDownload(url: String?) {
        if (url == null) return
        view.backgroundImageView.setImage(url, view.isLandscapeVideo())
        view.backgroundImageView.show()
        if(!view.isLiveStreamUrlNotEmpty()){
            view.errorImageView.visibility = View.INVISIBLE
            view.playerViewListener.getCurrentPlayerView()?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Clearing only tears the player down when a URL was actually set, and it stores "" rather
     * than null. Under a WebRTC config an HLS URL is ignored. A null configMetaData skips that
     * check and accepts the URL.
     */
    override fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (!view._liveStreamUrl.isNullOrEmpty()) {
                view._liveStreamUrl = ""
                view.releaseVideo()
                view.hidePlayerView()
            }
        } else {
            view.configMetaData?.let {
                if(it.isWebRTC()){
                    return
                }
            }

            // This dedupe is by URL plus player state. For example, the same URL arriving while
            // STATE_BUFFERING returns here, but the same URL in any state other than ready or
            // buffering restarts playback.
            if (view._liveStreamUrl == url &&
                (view.playerState == IxmeRioExoPlayer.State.STATE_READY
                        || view.playerState == IxmeRioExoPlayer.State.STATE_BUFFERING)
            ) {
                return
            } else {
                // Taking HLS clears both RTC sources, so only one source is active at a time.
                view._liveStreamUrl = url
                view._rtcDiscoveryUrl = null
                view._rtcSignalingUrl = null

                // The player is built only once, with the buffer values parsed in
                // setConfiguration. Replay caching is on only when both _isReplayCached and
                // _isReplayMode are exactly true. Later configuration changes reach the player
                // only if it is initialized again.
                if (!view.playerViewListener.isInitPlayer()) {
                    view.playerViewListener.initializePlayer(
                        view._isReplayCached == true && view._isReplayMode == true,view._handleAudioFocus,view._minDurationForQualityIncreaseMs,view._maxDurationForQualityDecreaseMs,view._minDurationToRetainAfterDiscardMs,view._bandwidthFraction,view._bufferedFractionToLiveEdgeForQualityIncrease,view._minBufferMs,view._maxBufferMs,view._bufferForPlaybackMs,view._bufferForPlaybackAfterRebufferMs
                    )
                }
                view.playWithPrepare()
            }
        }
    }

    /**
     * Mirrors setLiveStreamUrl for WebRTC: the URL is accepted only when configMetaData says
     * WebRTC or is null. The duplicate check here uses isPlaying() instead of the exo player
     * state.
     */
    override fun setRtcDiscoveryUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (!view._rtcDiscoveryUrl.isNullOrEmpty()) {
                view._rtcDiscoveryUrl = ""
                view.playerViewListener.releaseVideo()
                view.hidePlayerView()
            }
        } else {
            view.configMetaData?.let {
                if(!it.isWebRTC()){
                    return
                }
            }
            if ((isPlaying()) && view._rtcDiscoveryUrl == url) {
                return
            } else {
                view._liveStreamUrl = null
                view._rtcDiscoveryUrl = url
                view._rtcSignalingUrl = null
                view.playWithPrepare()
            }
        }
    }

    override fun setRtcSignalingUrl(url: String?) {
        // The check is != null, so an "" left behind by an earlier clear also triggers this
        // release and hide. It runs before the WebRTC check, so it fires even when the URL is
        // later rejected.
        if (view._liveStreamUrl != null || view._rtcDiscoveryUrl != null) {
            view.playerViewListener.releaseVideo()
            view.hidePlayerView()
        }

        if (url.isNullOrEmpty()) {
            if (!view._rtcSignalingUrl.isNullOrEmpty()) {
                view._rtcSignalingUrl = ""
                view.playerViewListener.releaseVideo()
                view.hidePlayerView()
            }
        } else {
            view.configMetaData?.let {
                if(!it.isWebRTC()){
                    return
                }
            }

            // Repeating the current signaling URL while playing does nothing. Otherwise the other
            // two sources become null, so the release above is skipped on the next identical call.
            if ((isPlaying()) && view._rtcSignalingUrl == url) {
                return
            } else {
                view._liveStreamUrl = null
                view._rtcDiscoveryUrl = null
                view._rtcSignalingUrl = url
                view.playWithPrepare()
            }
        }
    }

    /**
     * Null data, or an unchanged protocol list (null and empty count as equal), leaves playback
     * alone.
     */
    override fun setEgressProtocolsUrl(data: IxmeRioPlayerEgressProtocolsUrl?) {
        if (data == null) return

        if (view.configMetaData?.egressProtocols.orEmpty() == data.egressProtocols.orEmpty()) return

        // copy() on a null configMetaData keeps it null. In that case isWebRTC() == true below is
        // false, and the HLS path is taken.
        view.configMetaData = view.configMetaData?.copy(
            egressProtocols = data.egressProtocols
        )

        // The current stream is released and the player view shown before the setter matching the
        // new protocol list restarts playback. The new resolution is applied afterwards.
        view.playerViewListener.releaseVideo()
        view.showPlayerView()

        if(view.configMetaData?.isWebRTC() == true){
            setRtcDiscoveryUrl(data.rtcDiscoveryUrl)
        } else {
            setLiveStreamUrl(data.liveStreamUrl)
        }
        view.playerViewListener.onChangedResolution(data.resolution)
    }

    override fun isPlaying(): Boolean {
        return view.playerViewListener.isPlaying()
    }

    override fun isMuted(): Boolean {
        // A null mute state from the view is reported to the web as not muted.
        return view.isVideoMuted() ?: false
    }

    override fun playVideoByWeb() {
        view.playWithInitPrepare()
    }

    override fun play() {
        view.playerViewListener.playVideo()
    }

    override fun pause() {
        view.playerViewListener.pauseVideo()
    }

    override fun reloadVideo() {
        view.playWithPrepare()
    }

    override fun navigation(url: String?) {
        if (url == null) return
        val context = view.context
        view.handler.handleNavigation(context, url)
    }

    /**
     * A null id is ignored. The callback is bound to this webView and id so the handler's result
     * can be reported back for that coupon.
     */
    override fun downloadCoupon(id: String?) {
        if (id == null) return
        val context = view.context
        view.handler.handleDownloadCoupon(context,id,downloadCouponCallback(webView,id))
    }

    /**
     * Only finishes the host when the view's context is an Activity; otherwise nothing happens.
     */
    override fun close() {
        val activity = view.context as? Activity
        activity?.finish()
    }

    override fun setSwipeDown(isEnabled: Boolean) {
        view.onScrollEnabledListener.setEnabled(isEnabled)
    }

    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        view.setIsPlayingVideo(isPlayingVideo)
    }

    /**
     * The web sends seconds, while the player takes milliseconds. For example, 12.5f is stored as
     * currentPlaySec and seeks to 12500, with any fraction of a millisecond truncated by toLong.
     */
    override fun seekTo(value: Float) {
        view.currentPlaySec = value
        view.playerViewListener.seekTo(value.times(1000).toLong())
    }

    /**
     * Passes the video's aspect ratio as numerator and denominator so the picture-in-picture
     * window can match it.
     */
    override fun onPIPClicked() {
        view.onPictureInPictureModeChangedListener.onPictureInPictureModeChanged(
            view.videoNumerator,
            view.videoDenominator
        )
    }

    /**
     * The dialog's orientation is set before it is shown. When it is dismissed, the web page hides
     * its chat input and puts the chat list margin back to 0.
     */
    override fun onChatClicked() {
        view.chatInputDialog.setLandscapeVideo(view.isLandscapeVideo())
        view.chatInputDialog.show()
        view.chatInputDialog.setOnDismissListener {
            webView.hiddenChatInput()
            webView.setChatListMarginBottom(0)
        }
    }

    /**
     * Result 0 clears the typed text; any other code keeps it so the user can retry.
     */
    override fun written(result: Int) {
        if (result == 0) {
            view.chatInputDialog.clear()
        }
    }

    /**
     * Order matters: flags and play position are reset first, then the payload is parsed into the
     * internal campaign model, then its configJson into configMetaData, then sdkClientSettings.
     * Gson failures become null and do not stop the method. Any other exception, such as malformed
     * payload JSON, is logged and skips every later step.
     */
    override fun setConfiguration(payload: String) {
        view._isInitConfiguration = true

        view.currentPlaySec = 0f

        try {
            view.resetInternalProperty()

            val jsonObject = JSONObject(payload)

            //campaign internal setting parsing
            val campaignInternal = runCatching {
                GsonBuilder().serializeNulls().create().fromJson(
                    jsonObject.toString(),
                    object : TypeToken<IxmeRioPlayerCampaignInternal>() {}.type
                ) as? IxmeRioPlayerCampaignInternal
            }.getOrNull()

            val chatInputPlaceholderText =
                campaignInternal?.chatInputPlaceholderText
            val chatInputSendText = campaignInternal?.chatInputSendText
            val chatInputMaxLength = campaignInternal?.chatInputMaxLength
            val campaignInfo = campaignInternal?.campaignInfo

            // Becomes null when the internal model could not be parsed.
            view._isReplayMode = campaignInternal?.isReplay

            // A landscape video pads the native view by the status bar height. Otherwise the same
            // height is sent to the web page as a top safe-area margin.
            campaignInternal?.videoAspectRatio?.let {
                view.setVideoAspectRatio(it)
                if (view.isLandscapeVideo()) {
                    view.setPadding(
                        0,
                        view.context.getStatusBarHeight().toPx(view.context).toInt(),
                        0,
                        0
                    )
                } else {
                    webView.setSafeAreaMargin(
                        0,
                        view.context.getStatusBarHeight().toPx(view.context).toInt(),
                        0,
                        0,
                        0
                    )
                }
            }

            // campaign config parsing
            val campaignConfigJson = campaignInternal?.configJson ?: mapOf()
            // A missing configJson becomes an empty map, so the config parse still runs on an
            // empty object.
            val configJsonObject = JSONObject(campaignConfigJson)
            view.configMetaData = runCatching {
                GsonBuilder().serializeNulls().create().fromJson(
                    configJsonObject.toString(), object : TypeToken<IxmeRioPlayerCampaignConfig>() {}.type
                ) as? IxmeRioPlayerCampaignConfig
            }.getOrNull()
            view.campaignConfig.apply {
                this.campaignId = view.configMetaData?.campaignId
                this.liveStreamEdgeType = view.configMetaData?.liveStreamEdgeType
            }

            // Case-insensitive prefix test on the edge type. For example, "llhls-edge" gives true,
            // and a null edge type gives false. The result picks the ...ForLLHLS buffer keys
            // below.
            val isLLHLS = view.configMetaData?.liveStreamEdgeType?.uppercase()?.startsWith("LLHLS") ?: false

            // Without sdkClientSettings this block is skipped and the view keeps whatever values
            // it already holds. Inside it, each key falls back to its own default when it is
            // missing or cannot be read as the requested type.
            jsonObject.runCatching { getJSONObject("sdkClientSettings") }.getOrNull()?.let { json: JSONObject ->
                view._isReplayCached = json.runCatching { getBoolean("isReplayCached") }.getOrNull() ?: false
                view._minDurationForQualityIncreaseMs = json.runCatching { getInt("minDurationForQualityIncreaseMs") }.getOrNull() ?: 2000
                view._maxDurationForQualityDecreaseMs = json.runCatching { getInt("maxDurationForQualityDecreaseMs") }.getOrNull() ?: 25000
                view._minDurationToRetainAfterDiscardMs = json.runCatching { getInt("minDurationToRetainAfterDiscardMs") }.getOrNull() ?: 12000
                view._bandwidthFraction = json.runCatching { getDouble("bandwidthFraction") }.getOrNull()?.toFloat() ?: 0.55f
                view._bufferedFractionToLiveEdgeForQualityIncrease = json.runCatching { getDouble("bufferedFractionToLiveEdgeForQualityIncrease") }.getOrNull()?.toFloat() ?: 0.375f
                // For example, an LLHLS edge with only "minBufferMs": 3000 gives 2000, because
                // only minBufferMsForLLHLS is read in that case.
                view._minBufferMs = if (isLLHLS) json.runCatching { getInt("minBufferMsForLLHLS") }.getOrNull() ?: 2000 else json.runCatching { getInt("minBufferMs") }.getOrNull() ?: 2000
                view._maxBufferMs = if (isLLHLS) json.runCatching { getInt("maxBufferMsForLLHLS") }.getOrNull() ?: 6000 else json.runCatching { getInt("maxBufferMs") }.getOrNull() ?: 6000
                view._bufferForPlaybackMs = if (isLLHLS) json.runCatching { getInt("bufferForPlaybackMsForLLHLS") }.getOrNull() ?: 2000 else json.runCatching { getInt("bufferForPlaybackMs") }.getOrNull() ?: 2000
                view._bufferForPlaybackAfterRebufferMs = if (isLLHLS) json.runCatching { getInt("bufferForPlaybackAfterRebufferMsForLLHLS") }.getOrNull() ?: 1000 else json.runCatching { getInt("bufferForPlaybackAfterRebufferMs") }.getOrNull() ?: 1000
            }

            // Missing campaign info is reported as an empty JSON object, not skipped.
            view.handler.onCampaignInfo(JSONObject(campaignInfo ?: mapOf<String, Any>()))
            debugIxmeRioLog("onCampaignInfo=$campaignInfo")

            view.setChatInputViewInfo(
                chatInputPlaceholderText,
                chatInputSendText,
                chatInputMaxLength
            )

            view.checkAccessibility()
            // Activates the web player only when the web side is already active; a null LiveData
            // value counts as inactive.
            if (view.isWebActiveLiveData.value == true) {
                webView.playerActivate()
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Unparseable data does nothing. A missing id or type is sent as "" and a missing payload as
     * an empty object. Exceptions thrown by the handler are logged and not propagated.
     */
    override fun customAction(obj: JSONObject) {
        val jsonString: String = obj.toString()
        val data = runCatching {
            GsonBuilder().serializeNulls().create().fromJson(
                jsonString,
                object : TypeToken<IxmeRioBasePlayerView.CustomActionData>() {}.type
            ) as? IxmeRioBasePlayerView.CustomActionData
        }.getOrNull()
        try{
            data?.let {
                view.handler.handleCustomAction(view.context, it.id ?: "", it.type ?: "",
                    JSONObject(it.payload ?: emptyMap<String,Any>()),customActionCallback(webView, it))
            }
        } catch (e:Exception) {
            Log.e("IxmeRio",e.stackTraceToString())
        }
    }

    override fun onClickShareButton(data: IxmeRioPlayerShareData) {
        // 이미 true이면 showShareSheet 호출하지 않음
        val lock = view._shareLock
        if (lock.getAndSet(true)) {
            return
        }
        // The lock is handed to shareSheetTask along with the view and the share data.
        view.lifecycleScope.launch(Dispatchers.Main) { shareSheetTask(view, lock, null, view, data) }
    }

    override fun onCampaignStatusChanged(status: String
    ) {
        val context = view.context
        view.handler.onChangeCampaignStatus(context, status)
    }

    override fun error(error: IxmeRioCommonError) {
        val context = view.context
        view.handler.onError(context, error)
    }

    /**
     * The payload must be a JSON object string; it is parsed here before the handler sees it.
     */
    override fun setUserName(payload: String) {
        val jsonObject = JSONObject(payload)
        view.handler.onSetUserName(jsonObject)
    }

    override fun setVideoMute(isMuted: Boolean) {
        view.setVideoMute(isMuted)
    }

    override fun setPlaybackSpeed(rate: Float) {
        view.setPlaybackSpeed(rate)
    }

    /**
     * Stored on the shared campaignConfig, where other code reading the view's config will see it.
     */
    override fun onChangedActivityType(activityType: String) {
        view.campaignConfig.activityType = activityType
    }

    override fun onChangedResolution(resolution: String) {
        view.playerViewListener.onChangedResolution(resolution)
    }
}
