/*
 * Wraps an ExoPlayer instance and its StyledPlayerView in a ConstraintLayout and exposes a simpler
 * playback API with its own state, reason, exception and listener types. initializePlayer builds
 * the single player with adaptive track selection, tuned buffer sizes and a load error policy.
 * That policy retries loads without limit and, when the cause chain shows a timeout-like failure,
 * restarts the current item from the lifecycle scope of a LifecycleOwner context. prepareVideo and
 * prepareVideos set the media: HLS URLs get their own HlsMediaSource, and other URLs go through
 * the player's default media source factory. The playback methods forward to the player and do
 * nothing while it is null, so initializePlayer must run before prepare, play or addListener, and
 * releasePlayer returns the view to the uninitialized state.
 */
package cloud.ixmerio.sdk.exoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.exoplayer.utils.addStethoInterceptor
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.BinaryFrame
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import java.net.SocketTimeoutException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

@Keep
class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {



    /**
     * View.inflate with this as root attaches the ixmerio_player layout to this layout and returns
     * the root, so view is this container. The lazy delegate means the first access, in init,
     * performs the inflation.
     */
    internal val view: View by lazy { inflate(context, R.layout.ixmerio_player, this) }
    /**
     * Looked up inside the inflated layout. Every resize, shutter and surface call goes through
     * this view, and initializePlayer binds the ExoPlayer to it.
     */
    private val playerView: StyledPlayerView by lazy { view.findViewById(R.id.ixmeRioExoPlayerView) }

    @Keep
    enum class ResizeMode {
        RESIZE_MODE_FIT,
        RESIZE_MODE_FIXED_WIDTH,
        RESIZE_MODE_FIXED_HEIGHT,
        RESIZE_MODE_FILL,
        RESIZE_MODE_ZOOM
    }

    @Keep
    fun interface IxmeRioExoEventListener {
        fun onResponseCode(code:Int)
    }


    /**
     * Insertion-ordered map keyed by timestamp. removeEldestEntry runs after each put, so adding
     * an 8th entry makes size 8 > 7 and drops the oldest, keeping at most 7 entries. It is emptied
     * whenever a player is created or released.
     */
    internal val responseUrlCache = object : LinkedHashMap<Long,String>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, String>?): Boolean {
            return size > CONST_MAX_RESPONSE_URL_CACHE_SIZE
        }
    }
    /**
     * The HTTP client this player was written for: its event listener reports response codes and
     * restarts a stalled live stream, and it carries the Stetho interceptor. ExoPlayer's OkHttp
     * extension (extension-okhttp), which would hand it to the player, is not served on Maven
     * Central, so the player loads through ExoPlayer's DefaultHttpDataSource below and this client
     * is not used.
     */
    @SuppressLint("WrongConstant")
    private val okHttpClient: OkHttpClient =
        (OkHttpClient.Builder()
            .eventListener(object : EventListener() {

                override fun responseHeadersEnd(call: Call, response: Response) {
                    super.responseHeadersEnd(call, response)
                    view.post {
                        ixmeRioExoEventListener?.onResponseCode(response.code)
                    }
                    if (!response.isSuccessful) return

                    view.post {
                        player?.let { player ->
                            if (player.isPlaying || !player.isLoading) return@post

                            responseUrlCache[System.currentTimeMillis()] = response.request.url.toString()

                            if (responseUrlCache.size < CONST_MAX_RESPONSE_URL_CACHE_SIZE) return@post
                            val isVideoUrl = responseUrlCache.values.filterNot { Util.inferContentType(Uri.parse(it)) == C.TYPE_HLS }.isNotEmpty()
                            if (isVideoUrl) return@post

                            responseUrlCache.clear()
                            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                                pauseVideo()
                                stopVideo()
                                delay(400)
                                prepareVideo()
                                seekToNext()
                                playVideo()
                            }
                        }
                    }
                }
            })
            .addStethoInterceptor()
            .build())

    /**
     * Plain ExoPlayer HTTP factory, shared by every data source chain that getDataSourceFactory
     * builds.
     */
    private val httpDataSourceFactory : HttpDataSource.Factory = DefaultHttpDataSource.Factory()

    /**
     * Set only by initializePlayer, before the media source factory is built. Each later
     * prepareVideo or prepareVideos call on an HLS URL reads it again, so the cache choice stays
     * with the player for its whole lifetime.
     */
    private var isCached = false
    /**
     * Returns a fresh policy object per call. The player's default factory and each HLS media
     * source therefore own separate policies, each with its own debounced retry task.
     */
    private fun defaultLoadErrorHandlingPolicy() = object : DefaultLoadErrorHandlingPolicy() {

        // Null when the context is not a LifecycleOwner; timeout-like errors then still get the
        // default fallback but no restart. Otherwise the restart is wrapped by the debounce helper
        // with a 1000 ms window on the owner's lifecycle scope.
        private val retryTask: ((Unit) -> Unit)? = run {
            (context as? LifecycleOwner)?.let { lifecycleOwner ->
                debounce(1000L, lifecycleOwner.lifecycleScope) {
                    lifecycleOwner.lifecycleScope.launch {
                        // The current item is retried, a live one at its live edge, and playback
                        // resumes only if it was wanted.
                        val playWhenReady = player?.playWhenReady == true
                        // playWhenReady is read on the line above, before this pause. Pausing sets
                        // it to false, so reading it afterwards would never resume playback.
                        pauseVideo()
                        stopVideo()
                        delay(400)
                        prepareVideo()
                        if (player?.isCurrentMediaItemLive == true) player?.seekToDefaultPosition()
                        if (playWhenReady) playVideo()
                    }
                }
            }
        }

        // Despite its name, matches any of three failure types and walks the cause chain
        // recursively. For example, an IOException whose cause is a SocketTimeoutException returns
        // true, while a chain that ends without a match reaches null and returns false.
        private fun Throwable?.hasSocketTimeoutException(): Boolean {
            return when(this) {
                null -> false
                is SocketTimeoutException -> true
                is BehindLiveWindowException -> true
                is HlsPlaylistTracker.PlaylistStuckException -> true
                else -> cause.hasSocketTimeoutException()
            }
        }

        // Int.MAX_VALUE means a failing load is retried indefinitely instead of surfacing a player
        // error after a few attempts.
        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return Int.MAX_VALUE
        }

        // errorCount includes the current error. Errors 1 through 9 of a load wait 2000 ms before
        // the retry, and from the 10th on each waits 5000 ms.
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            return if (loadErrorInfo.errorCount < 10) 2000L else 5000L
        }

        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
        ): LoadErrorHandlingPolicy.FallbackSelection? {
            // ExoPlayer consults this hook on load errors. Here it only serves as the point where
            // the restart is scheduled; the exclusion decision itself is still left to the default
            // implementation.
            if (loadErrorInfo.exception.hasSocketTimeoutException()) {
                retryTask?.invoke(Unit)
            }
            return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
        }
    }

    /**
     * Called when the player is created and again for every HLS media source, so each call builds
     * a new factory chain around the shared HTTP factory.
     */
    private fun getDataSourceFactory(): DataSource.Factory {
        return if (isCached) {
            // 1 GiB cache, 100 MiB per file
            CacheDataSourceFactory(context,
                DefaultDataSource.Factory(context,httpDataSourceFactory), 1073741824L, 104857600L)
        } else {
            DefaultDataSource.Factory(context,httpDataSourceFactory)
        }
    }

    private val eventHandler = Handler(Looper.getMainLooper())
    /**
     * Mirrors the last playback state reported to the listener wrapper from addListener. It only
     * changes while such a wrapper is attached, and getState returns it.
     */
    internal var _playerState = State.STATE_IDLE
    /**
     * Null before initializePlayer and after releasePlayer. The public playback methods use safe
     * calls on it, so calls made in those periods are silently ignored.
     */
    internal var player: ExoPlayer? = null
    /**
     * The single Player.Listener wrapper registered by addListener, kept so it can be removed
     * before a new one is added.
     */
    private var currentListener: Player.Listener? = null
    /**
     * The focus request currently held from gainAudio, kept so that exactly this request can be
     * abandoned later.
     */
    private var requestAudioFocus : AudioFocusRequestCompat? = null
    private var audioFocusChangeChangeListener :cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.OnAudioFocusChangeListener? = null
    var ixmeRioExoEventListener : IxmeRioExoEventListener? = null

    fun initializePlayer() {
        initializePlayer(false, false)
    }

    fun initializePlayer(isCached : Boolean = false) {
        initializePlayer(isCached, false)
    }

    /**
     * Builds the one ExoPlayer for this view. The duration and fraction arguments go to adaptive
     * track selection, and the buffer arguments go to DefaultLoadControl.
     */
    fun initializePlayer(
        isCached : Boolean = false,
        handleAudioFocus : Boolean = false,
        minDurationForQualityIncreaseMs : Int = 2000,                 //화질 높일 수 있는 조건 시간
        maxDurationForQualityDecreaseMs : Int = 25000,                //화질을 내릴 수 있는 조건 시간
        minDurationToRetainAfterDiscardMs : Int = 3000 * 4,           //회질 낮춘 후 다시 높일 때 버퍼 확보 시간
        bandwidthFraction : Float = 0.55f,                             //대역폭 사용 비율
        bufferedFractionToLiveEdgeForQualityIncrease : Float = 0.375f, //버퍼링 화질 변경
        minBufferMs : Int = 2000,
        maxBufferMs : Int = 6000,
        bufferForPlaybackMs : Int = 2000,
        bufferForPlaybackAfterRebufferMs : Int = 1000,
    ) {
        // A second call while a player exists returns here. New arguments, including isCached,
        // therefore take effect only after releasePlayer.
        if (player != null) return
        // Must be stored before getDataSourceFactory is called in the builder below.
        this.isCached = isCached
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()

        val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory(
            minDurationForQualityIncreaseMs,
            maxDurationForQualityDecreaseMs,
            minDurationToRetainAfterDiscardMs,
            bandwidthFraction,
            bufferedFractionToLiveEdgeForQualityIncrease,
            Clock.DEFAULT
        )

        // DefaultLoadControl checks the buffer values: bufferForPlaybackMs and
        // bufferForPlaybackAfterRebufferMs must not exceed minBufferMs, which must not exceed
        // maxBufferMs. The defaults (2000 and 1000, then 2000, then 6000) pass, while minBufferMs
        // 7000 with maxBufferMs 6000 would be rejected with an exception.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 64 *  1024))
            .setBufferDurationsMs(
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs
            )
            .build()


        val trackSelector = DefaultTrackSelector(context,adaptiveTrackSelectionFactory)


        player = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setAudioAttributes(audioAttributes, handleAudioFocus)
            .setMediaSourceFactory(DefaultMediaSourceFactory(getDataSourceFactory())
                .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy()))
            .setLoadControl(loadControl)
            .build()

        playerView.player = player
        responseUrlCache.clear()
    }

    /**
     * Recomputed on every read into a new Rect. The boolean result of getGlobalVisibleRect is
     * discarded.
     */
    val globalVisibleRect: Rect
        get() = Rect().apply { getGlobalVisibleRect(this) }


    fun setOnAudioFocusChangeListener(onAudioFocusChangeListener: cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.OnAudioFocusChangeListener){
        this.audioFocusChangeChangeListener = onAudioFocusChangeListener;
    }

    /**
     * Replaces any request held from an earlier call, then requests full AUDIOFOCUS_GAIN for media
     * and movie audio. The listener set by setOnAudioFocusChangeListener is read when a change
     * arrives, so it may be set after this call. Exceptions are logged and swallowed.
     */
    fun gainAudio(){
        try {
            if (requestAudioFocus != null) {
                AudioManagerCompat.abandonAudioFocusRequest(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, requestAudioFocus!!)
            }
            requestAudioFocus = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                    .build())
                .setOnAudioFocusChangeListener {
                    when (it) {
                        // Duckable and transient losses are treated like a full loss: onLoss fires
                        // for all three, and any other focus value is ignored.
                        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            audioFocusChangeChangeListener?.onLoss()
                        }

                        AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                            audioFocusChangeChangeListener?.onGain()
                        }

                        else -> {}
                    }
                }
                .build()

            requestAudioFocus?.let {
                AudioManagerCompat.requestAudioFocus(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, it)
            }
        }catch (e: Exception){
            Log.e("IxmeRioExoPlayer",e.toString())
        }
    }
    /**
     * requestAudioFocus is cleared even when abandoning throws, so a later gainAudio does not try
     * to abandon it again.
     */
    fun releaseAudio(){
        try {
            if(requestAudioFocus != null){
                AudioManagerCompat.abandonAudioFocusRequest(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, requestAudioFocus!!)

            }
        }catch (e: Exception){
            Log.e("IxmeRioExoPlayer",e.toString())
        }
        requestAudioFocus = null
    }
    /**
     * Carries the error code, message and cause of ExoPlayer's PlaybackException, so callers need
     * no ExoPlayer types.
     */
    @Keep
    class PlayerException(val errorCode: Int, message: String?, cause: Throwable?) : Exception(message, cause)

    @Keep
    enum class PlayWhenReadyChangeReason {
        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,
        PLAY_WHEN_READY_CHANGE_REASON_REMOTE,
        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM,
        SOMETHING
    }

    @Keep
    interface OnAudioFocusChangeListener{
        fun onLoss()
        fun onGain()
    }

    @Keep
    enum class State {
        STATE_IDLE,
        STATE_BUFFERING,
        STATE_READY,
        STATE_ENDED,
        SOMETHING
    }

    fun setResizeMode(resize: ResizeMode) {
        playerView.resizeMode = when(resize) {
            ResizeMode.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ResizeMode.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            ResizeMode.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            ResizeMode.RESIZE_MODE_FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        }
    }

    fun getState() : State {
        return _playerState
    }

    /**
     * Only one caller listener is active at a time, because the previous wrapper is removed first.
     * The wrapper attaches to the player that exists now, so this must run after initializePlayer,
     * and again after a release and re-initialization.
     */
    fun addListener(listener: Listener) {
        currentListener?.let { player?.removeListener(it) }
        object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height)
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                listener.onSurfaceSizeChanged(width, height)
            }

            override fun onRenderedFirstFrame() {
                listener.onRenderedFirstFrame()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // The state is stored before the caller is notified, so getState called inside the
                // callback already returns the new value. Unknown ints map to SOMETHING.
                _playerState = when (state) {
                    Player.STATE_IDLE -> State.STATE_IDLE
                    Player.STATE_BUFFERING -> State.STATE_BUFFERING
                    Player.STATE_READY -> State.STATE_READY
                    Player.STATE_ENDED -> State.STATE_ENDED
                    else -> State.SOMETHING
                }
                listener.onPlaybackStateChanged(_playerState)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listener.onIsPlayingChanged(isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                listener.onPlayerError(PlayerException(error.errorCode, error.message, error.cause))
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // The numbers 1 to 5 match ExoPlayer's Player.PLAY_WHEN_READY_CHANGE_REASON_*
                // constants, in the order of this enum. Any other reason becomes SOMETHING.
                val reason = when(reason) {
                    1 -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                    2 -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                    3 -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                    4 -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
                    5 -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
                    else -> PlayWhenReadyChangeReason.SOMETHING
                }
                listener.onPlayWhenReadyChanged(playWhenReady, reason)
            }

            override fun onMetadata(metadata: Metadata) {
                // Only ID3 BinaryFrame entries are collected, each under its frame id with its
                // bytes Base64-encoded without line breaks. The JSON is created lazily, so a
                // metadata batch with no binary frame reports null, and a repeated id keeps the
                // value of the last frame.
                var json: JSONObject? = null
                for (i in 0 until metadata.length()) {
                    val entry = metadata[i]
                    if (entry is BinaryFrame) {
                        if (json == null) {
                            json = JSONObject()
                        }
                        json?.put(entry.id, Base64.encodeToString(entry.data, Base64.NO_WRAP))
                    }
                }
                listener.onMetadata(json)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Reports the item's URI. It is null when there is no item or the item has no
                // local configuration.
                listener.onMediaItemTransition(mediaItem?.localConfiguration?.uri)
            }
        }.also {
            player?.addListener(it)
            currentListener = it
        }
    }

    /**
     * Detaches the wrapper from the current player but leaves currentListener set, so a later
     * addListener removes it again before adding its own.
     */
    fun clearListener() {
        currentListener?.let { player?.removeListener(it) }
    }



    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player?.seekTo(mediaItemIndex, positionMs)
    }
    fun seekToNext() {
        player?.seekToNext()
    }
    fun setPlaybackSpeed(@FloatRange(from = 0.0, fromInclusive = false) speed: Float) {
        player?.setPlaybackSpeed(speed)
    }
    /**
     * Replaces the playlist with one item and prepares it. Playback starts only after playVideo,
     * or at once if playWhenReady is already true.
     */
    fun prepareVideo(url: String) {
        // The type is inferred from the URI, chiefly its extension. A path ending in .m3u8 yields
        // C.TYPE_HLS and takes the explicit HLS branch; one ending in .mp4 falls through to
        // setMediaItem.
        val type = Util.inferContentType(Uri.parse(url))
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .build()

        when (type) {
            C.TYPE_HLS -> {
                // A new HLS source for each call, with its own data source factory and retry
                // policy. Chunkless preparation lets the source build its tracks from the
                // multivariant playlist without first loading media chunks.
                val mediaSource = HlsMediaSource.Factory(getDataSourceFactory())
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
                player?.setMediaSource(mediaSource)
            }

            else -> player?.setMediaItem(mediaItem)
        }

        player?.prepare()
    }
    /**
     * Re-prepares whatever the playlist already holds; the restart tasks call it right after
     * stopVideo.
     */
    fun prepareVideo() {
        player?.prepare()
    }
    /**
     * Clears the playlist and appends one item per URL in list order. Item index i therefore
     * corresponds to urls[i] for seekTo(mediaItemIndex, positionMs) and getCurrentMediaItemIndex.
     */
    fun prepareVideos(urls:List<String>){
        player?.clearMediaItems()
        urls.map { url ->
            val type = Util.inferContentType(Uri.parse(url))
            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .build()
            when (type) {
                C.TYPE_HLS -> {
                    val mediaSource = HlsMediaSource.Factory(getDataSourceFactory())
                        .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem)
                    player?.addMediaSource(mediaSource)
                }
                else -> player?.addMediaItem(mediaItem)
            }
        }

        player?.prepare()
    }

    fun playVideo() {
        player?.play()
    }
    fun pauseVideo() {
        player?.pause()
    }
    fun stopVideo() {
        player?.stop()
    }
    fun releasePlayer() {
        releasePlayer(null)
    }
    /**
     * The callback runs after release but before player is set to null, so inside it isInitPlayer
     * still returns true even though the player can no longer be used.
     */
    fun releasePlayer(callback: (() -> Unit)?) {
        player?.let {
            it.stop()
            it.release()
            callback?.invoke()
            responseUrlCache.clear()
            player = null
        }
    }

    fun getDuration(): Long {
        // Returns -1 when no player exists. With a player, an unknown duration comes back as
        // ExoPlayer's C.TIME_UNSET instead.
        return player?.duration ?: -1
    }
    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: -1
    }
    fun getCurrentMediaItemIndex():Int{
        return player?.currentMediaItemIndex ?: -1
    }

    fun getVolume(): Float? {
        return player?.volume
    }
    fun setVolume(value: Float?) {
        value?.let {
            // value is smart-cast to Float inside let, so this call resolves to the non-null
            // overload below, not back to this one. A null value is ignored.
            setVolume(value)
        }
    }
    fun setVolume(@FloatRange(from = 0.0, to = 1.0) volume: Float) {
        player?.volume = volume
    }
    fun isMuted(): Boolean {
        // Checks only the player volume, so a device mute from setDeviceMuted is not considered.
        // Returns false when no player exists.
        return player?.volume == 0f
    }
    fun setDeviceMuted(isDeviceMuted: Boolean){
        player?.setDeviceMuted(isDeviceMuted)
    }
    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }
    fun isInitPlayer(): Boolean {
        return player != null
    }
    val videoSurfaceView: View?
        get() = playerView.videoSurfaceView

    /**
     * The frame on the video surface, or null when the surface is not a TextureView or has no
     * frame yet.
     */
    fun getCurrentFrame(): android.graphics.Bitmap? {
        return (videoSurfaceView as? android.view.TextureView)?.bitmap
    }

    val hasError : Boolean
        get() = player?.playerError != null

    fun setShutterBackgroundColor(@ColorInt color: Int) {
        playerView.setShutterBackgroundColor(color)
    }

    @Keep
    abstract class Listener {
        open fun onVideoSizeChanged(width: Int, height: Int) {}
        open fun onSurfaceSizeChanged(width: Int, height: Int) {}
        open fun onRenderedFirstFrame() {}
        open fun onPlaybackStateChanged(state: State) {}
        open fun onIsPlayingChanged(isPlaying: Boolean) {}
        open fun onPlayerError(error: PlayerException) {}
        open fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: PlayWhenReadyChangeReason) {}
        open fun onMetadata(jsonObject: JSONObject?) {}
        open fun onMediaItemTransition(uri: Uri?) {

        }
    }


    /**
     * Accessing playerView here inflates the layout during construction. The transparent shutter
     * shows this layout's background, instead of the view's default black, before the first frame.
     */
    init {
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
    }


    companion object {
        /**
         * Upper bound on responseUrlCache entries, enforced in removeEldestEntry.
         */
        private const val CONST_MAX_RESPONSE_URL_CACHE_SIZE = 7
    }

}
