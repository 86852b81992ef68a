/*
 * Hosts a live-video player: it inflates a layout holding a web view container, a background
 * image, a progress bar, an error image and an IxmeRioExoPlayer, and drives them from LiveData.
 * Construction registers four LiveData observers through playerViewListener.onCreate, and
 * detaching removes them again. When the player becomes active, the view is reset and campaign
 * data is fetched with the access and campaign keys. The response sets the aspect ratio and,
 * unless the campaign is landscape, the live stream URL. initializePlayer wires the player
 * callbacks: a still of the last frame covers the video while playback stops, errors trigger a
 * fresh prepare, and metadata and status codes outside 200..299 go to the web view.
 */
package cloud.ixmerio.sdk.player

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import cloud.ixmerio.sdk.IxmeRioBasePlayerView
import cloud.ixmerio.sdk.IxmeRioPlayerListener
import cloud.ixmerio.sdk.IxmeRioPlayerOnPictureInPictureModeChangedListener
import cloud.ixmerio.sdk.IxmeRioPlayerOnScrollEnabledListener
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerService
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundImageView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class IxmeRioPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : IxmeRioBasePlayerView(context, attrs,defStyleAttr) {

    /**
     * Both listeners default to no-op lambdas, so they can be invoked before a caller assigns real
     * ones, with no null checks.
     */
    var onScrollEnabledListener = IxmeRioPlayerOnScrollEnabledListener {}
    var onPictureInPictureModeChangedListener = IxmeRioPlayerOnPictureInPictureModeChangedListener { _, _ -> }

    /**
     * Holds the latest frame-capture coroutine. A new capture, playback resuming, or
     * initPlayerView cancels it, so a stale still never lands over running video.
     */
    private var errorBitmapJob: Job? = null

    private val lifecycleObserver: LifecycleEventObserver =
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {}
                Lifecycle.Event.ON_DESTROY -> {}
                else -> {}
            }
        }

    private val audioManager by lazy {
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
    }

    /**
     * The aspect ratio is applied for every response, including landscape ones. Only the URL
     * update is skipped for landscape, so liveStreamUrl keeps its previous value in that case.
     */
    private val campaignMetaDataSuccessObserver = Observer<IxmeRioPlayerLiveResponse> { response ->
        setVideoAspectRatio(response.videoAspectRatio)
        if (response.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) {
            return@Observer
        }
        // A null or empty URL is ignored, and so is one equal to the current URL. For example,
        // receiving the same URL twice assigns it only once.
        response.liveUrl?.takeIf {
            it.isNotEmpty() && it != liveStreamUrl
        }?.let {
            liveStreamUrl = it
        }
    }

    private val campaignMetaDataFailedObserver = Observer<Boolean> {

    }


    /**
     * initPlayerView runs on both transitions, so the error still and any pending capture are
     * cleared whether the player is turning on or off.
     */
    private val isPlayerActiveObserver = Observer<Boolean> { isActive: Boolean ->
        initPlayerView()
        if (isActive) {
            getCampaignMetaData(accessKey, campaignKey)
            // An already initialized player is released after the fetch is started, so the fetched
            // URL is prepared on a fresh player rather than the old one.
            if (playerViewListener.isInitPlayer()) releaseVideo()
            setResizeMode()
        } else {
            // Cancelling the fetch on deactivation keeps a late response from setting a URL for a
            // player that is no longer active.
            campaignJob?.cancel()
            releaseVideo()
        }
    }

    private val isWebActiveObserver = Observer<Boolean> { isWebActive: Boolean ->
        if (isWebActive) webView?.playerActivate()
        else webView?.playerDeactivate()
    }


    private val playerService: IxmeRioNetworkPlayerService = IxmeRioNetworkPlayerServiceImpl()
    /**
     * The mutable backing fields are written only by getCampaignMetaData. The read-only views
     * below are what the observers subscribe to.
     */
    private val _campaignMetaDataSuccessLiveData = MutableLiveData<IxmeRioPlayerLiveResponse>()
    private val _campaignMetaDataFailedLiveData = MutableLiveData<Boolean>()
    private val campaignMetaDataSuccessLiveData: LiveData<IxmeRioPlayerLiveResponse> get() = _campaignMetaDataSuccessLiveData
    private val campaignMetaDataFailedLiveData: LiveData<Boolean> get() = _campaignMetaDataFailedLiveData

    /**
     * Holds the most recent metadata fetch, so deactivation and detach can cancel it.
     */
    private var campaignJob: Job? = null


    /**
     * View.inflate with this as the root attaches the layout to this view and returns this view.
     * The lookups below therefore search this view's own children, and the first access to any of
     * them triggers the inflation.
     */
    private val view: View by lazy {
        ConstraintLayout.inflate(context, R.layout.view_vertical_player_ixmerio, this)
    }
    val webViewParent: ViewGroup by lazy {
        view.findViewById(R.id.verticalPlayerWebViewParent)
    }

    val backgroundImageView: IxmeRioPlayerBackgroundImageView by lazy{
        view.findViewById(R.id.verticalPlayerBackgroundImageView)
    }
    val playerViewParent: ViewGroup by lazy {
        view.findViewById(R.id.verticalPlayerViewParent)
    }
    val progressBar:IxmeRioCommonProgressBar by lazy{
        view.findViewById(R.id.verticalPlayerProgressBar)
    }
    val errorImageView:ImageView by lazy{
        view.findViewById(R.id.verticalPlayerErrorImage)
    }
    internal val playerView:IxmeRioExoPlayer by lazy{
        view.findViewById(R.id.verticalPlayerNormalView)
    }




    /**
     * Apart from onCreate and onDestroy, the overrides forward straight to playerView. onCreate
     * and onDestroy must stay paired: observeForever keeps each observer, and with it this view,
     * registered until removeObserver is called.
     */
    val playerViewListener = object : IxmeRioPlayerListener{
        override fun onCreate() {
            campaignMetaDataSuccessLiveData.observeForever(campaignMetaDataSuccessObserver)
            campaignMetaDataFailedLiveData.observeForever(campaignMetaDataFailedObserver)
            isPlayerActiveLiveData.observeForever(isPlayerActiveObserver)
            isWebActiveLiveData.observeForever(isWebActiveObserver)
        }

        override fun onDestroy() {
            campaignMetaDataSuccessLiveData.removeObserver(campaignMetaDataSuccessObserver)
            campaignMetaDataFailedLiveData.removeObserver(campaignMetaDataFailedObserver)
            isPlayerActiveLiveData.removeObserver(isPlayerActiveObserver)
            isWebActiveLiveData.removeObserver(isWebActiveObserver)
        }

        override fun playVideo() {
            playerView.playVideo()
        }

        override fun stopVideo() {
            playerView.stopVideo()
        }

        override fun pauseVideo() {
            playerView.pauseVideo()
        }

        override fun isPlaying(): Boolean {
            return playerView.isPlaying()
        }

        override fun releaseVideo() {
            playerView.releasePlayer()
        }

        override fun gainAudio() {
            playerView.gainAudio()
        }

        override fun releaseAudio() {
            playerView.releaseAudio()
        }

        override fun getCurrentPlayerView(): View {
            return playerView
        }

        override fun setResizeMode(resize: IxmeRioExoPlayer.ResizeMode) {
            playerView.setResizeMode(resize)
        }

        override fun getDuration(): Long {
            return playerView.getDuration()
        }

        override fun getCurrentPosition(): Long {
            return playerView.getCurrentPosition()
        }

        override fun setVolume(volume: Float) {
            playerView.setVolume(volume)
        }

        override fun seekTo(positionMs: Long) {
            playerView.seekTo(positionMs)
        }

        override fun onChangedResolution(resolution: String) {

        }

        override fun isInitPlayer(): Boolean {
            return playerView.isInitPlayer()
        }

        override fun togglePlayerType(isWebRTC: Boolean) {
        }

        override fun setPlaybackSpeed(speed: Float) {
            playerView.setPlaybackSpeed(speed)
        }

        override fun setDeviceMuted(isDeviceMuted: Boolean) {
            playerView.setDeviceMuted(isDeviceMuted)
        }

        override fun prepareHlsVideo(url: String) {
            playerView.prepareVideo(url)
        }

        override fun prepareRtcDiscoveryVideo(url: String) {

        }

        override fun prepareRtcSignalingVideo(url: String) {

        }

        // Fades the player in; portrait FIT videos on phones fade in more slowly
        private fun prepareVideo() {
            playerViewParent.clearAnimation()
            val parent = playerViewParent
            val animation = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in)
            animation.duration = if (!isLandscapeVideo && !context.isTablet() && resizeMode == IxmeRioResizeMode.FIT) {
                600L
            } else {
                300L
            }
            animation.startOffset = 600L
            parent.startAnimation(animation)
        }

        override fun initializePlayer(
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
        ) {
            playerView.initializePlayer(
                isCached,
                handleAudioFocus,
                minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs,
                bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs
            )
            // The listener is added on every initializePlayer call. Each call therefore registers
            // another copy of these callbacks on playerView.
            playerView.addListener(object : IxmeRioExoPlayer.Listener() {
                override fun onRenderedFirstFrame() {
                    debugIxmeRioLog("onRenderedFirstFrame")
                    // The black background is set only once a real frame has rendered, so the view
                    // keeps its earlier background until video actually appears.
                    playerView.setBackgroundColor(Color.BLACK)
                }

                override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                    debugIxmeRioLog("onPlaybackStateChanged : ${state.name}")
                    this@IxmeRioPlayerView.onPlaybackStateChanged(state)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    this@IxmeRioPlayerView.onIsPlayingChanged(isPlaying)
                    if(isPlaying == true){
                        errorBitmapJob?.cancel()
                        errorImageView.visibility = View.INVISIBLE
                    }else{
                        // With no live URL there is nothing to freeze on, so no still is captured.
                        if(liveStreamUrl.isNullOrEmpty()) return
                        errorBitmapJob?.cancel()
                        // Show the last rendered frame while playback is stopped
                        errorBitmapJob = lifecycleScope.launch(Dispatchers.Main) {
                            val bitmap = withContext(Dispatchers.Main){
                                val view = playerView.videoSurfaceView
                                // Only a TextureView can be read back this way. With any other
                                // surface, or when the TextureView has no available surface, the
                                // result is null and the error image stays hidden.
                                return@withContext if (view is TextureView) {
                                    view.getBitmap()
                                }else null
                            }
                            if (bitmap != null) {
                                errorImageView.setImageBitmap(bitmap)
                                errorImageView.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                    // Each player error, when a live URL is set, calls playWithPrepare again. This
                    // listener keeps no count of how many times that happens.
                    if(liveStreamUrl.isNullOrEmpty()) return
                    playWithPrepare()
                }

                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean,
                    reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
                ) {
                }

                override fun onMetadata(jsonObject: JSONObject?) {
                    if (jsonObject != null) {
                        // A null metadata object is dropped. Otherwise the web view receives the
                        // JSON in string form.
                        webView?.onVideoMetadataUpdated(jsonObject.toString())
                    }
                }
            })
            playerView.setIxmeRioExoEventListener { code ->
                // A 404 before any duration is known means there is nothing to show
                if (code == 404 && playerView.getDuration() < 0) {
                    hidePlayerView()
                }
                // Codes 200 through 299 pass silently. Any other code, such as 304 or 500, sends
                // the current live URL and the code as text to the web view.
                if (code !in 200..299) {
                    webView?.onVideoError(
                        mapOf(
                            "liveUrl" to liveStreamUrl,
                            "reason" to code.toString()
                        )
                    )
                }
            }
            // The duration check starts only after both listeners are attached to playerView.
            startDurationCheck()
        }
    }



    init{
        // Registration happens at construction, so the LiveData observers receive values even
        // before the view is attached to a window.
        onPlayerAttachedToWindow()

    }

    /**
     * Nothing is fetched unless both keys are present. The job is kept so deactivation and detach
     * can cancel it. Any exception other than that cancellation is reported as a failure rather
     * than thrown.
     */
    private fun getCampaignMetaData(accessKey:String?,campaignKey:String?){
        if(accessKey == null) return
        if(campaignKey == null) return
        // The coroutine writes with value rather than postValue. LiveData requires that call on
        // the main thread, so this scope must dispatch there.
        campaignJob = lifecycleScope.launch() {
            try {
                val data = playerService.live(accessKey, campaignKey)
                _campaignMetaDataSuccessLiveData.value = data
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                _campaignMetaDataFailedLiveData.value = true
                errorIxmeRioLog(e)
            }
        }
    }

    override fun initPlayerView() {
        super.initPlayerView()
        // Resource id 0 clears the image, so no still from an earlier session survives a reset.
        errorImageView.setImageResource(0)
        errorBitmapJob?.cancel()
        // HLS-only mode is forced on every reset. This matches the RTC prepare methods here doing
        // nothing.
        setOnlyHlsMode(true)

    }

    override fun onPlayerAttachedToWindow() {
        super.onPlayerAttachedToWindow()
        lifecycle.addObserver(lifecycleObserver)
        playerViewListener.onCreate()
    }

    override fun onPlayerDetachedFromWindow() {
        super.onPlayerDetachedFromWindow()
        // Cancelling the fetch first keeps a response from reaching the LiveData after the
        // observers below are removed.
        campaignJob?.cancel()
        lifecycle.removeObserver(lifecycleObserver)
        playerViewListener.onDestroy()
    }

}
