/*
 * Wraps a Media3 ExoPlayer in a ConstraintLayout and shows it in an inflated PlayerView, exposing
 * playback, listener, volume and audio-focus controls. Media loads through an OkHttp-backed data
 * source. Its event listener reports every HTTP response code, and while the player is loading but
 * not playing it records recent response URLs so it can spot a load that fetches only HLS
 * playlists and re-prepare the player. A custom load-error policy retries without limit and also
 * re-prepares the player when a timeout-like error shows up in an exception's cause chain.
 * initializePlayer must run first, because nearly every other method goes through the nullable
 * player and does nothing without it; releasePlayer clears that player so it can be built again.
 * addListener turns Media3 callbacks into this class's own enums and Listener, and records the
 * last playback state for getState.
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
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.exoplayer.utils.addStethoInterceptor
import java.net.SocketTimeoutException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

@Keep
class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Caps responseUrlCache at seven entries. The stall check in the response listener also
         * uses it: that check runs only once the map holds at least seven URLs.
         */
        private const val CONST_MAX_RESPONSE_URL_CACHE_SIZE = 7
    }

    /**
     * When a root is given, View.inflate attaches the layout to this view and returns the root, so
     * view is this layout itself. Being lazy, the inflate happens on first access.
     */
    internal val view: View by lazy {
        inflate(context, R.layout.ixmerio_player, this)
    }

    private val playerView: PlayerView by lazy {
        view.findViewById(R.id.ixmeRioExoPlayerView)
    }

    /**
     * Reading playerView here forces the lazy inflate during construction, so the layout exists
     * before any public method runs. The shutter that covers the surface until the first frame
     * starts out transparent, and setShutterBackgroundColor can change it later.
     */
    init {
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The map keeps insertion order and is keyed by the arrival time in milliseconds.
     * removeEldestEntry drops the oldest entry once size goes past seven, so only the latest seven
     * URLs remain. Two responses in the same millisecond share a key, and the later URL replaces
     * the earlier one.
     */
    internal val responseUrlCache = object : LinkedHashMap<Long, String>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, String>?): Boolean {
            return size > CONST_MAX_RESPONSE_URL_CACHE_SIZE
        }
    }


    /**
     * Every network request from the player goes through this client. OkHttp calls its
     * EventListener on the call's own thread, so all work that reads the player or the cache is
     * posted to the view's main thread.
     */
    @SuppressLint("WrongConstant")
    private val httpDataSourceFactory: HttpDataSource.Factory =
        OkHttpDataSource.Factory(
            OkHttpClient.Builder()
                .eventListener(object : EventListener() {
                    override fun responseHeadersEnd(call: Call, response: Response) {
                        super.responseHeadersEnd(call, response)

                        // Posted for every response, failed ones included, so the listener sees
                        // 4xx and 5xx codes as well.
                        view.post {
                            ixmeRioExoEventListener?.onResponseCode(response.code)
                        }

                        if (response.isSuccessful) {
                            view.post {
                                // The URL is recorded only while the player is stalled, meaning it
                                // is not playing but is still loading; responses that arrive
                                // during playback leave the cache untouched.
                                if(player?.isPlaying == false) {
                                    if(player?.isLoading == true) {
                                        val targetUrl = response.request.url.toString()
                                        responseUrlCache[System.currentTimeMillis()] = targetUrl
                                        // Worked example: a stalled live stream receives seven
                                        // successful responses in a row, all with .m3u8 URLs. Each
                                        // one infers as HLS, so urls is empty and the player is
                                        // prepared again. If even one of the seven is a segment
                                        // URL, nothing happens.
                                        if (responseUrlCache.size >= CONST_MAX_RESPONSE_URL_CACHE_SIZE) {
                                            val urls = responseUrlCache.values.filter {
                                                Util.inferContentType(Uri.parse(it)) != C.CONTENT_TYPE_HLS
                                            }
                                            // Only playlist responses arrived while loading: restart the stalled load
                                            if (urls.isEmpty()) {
                                                // The cache is cleared first, so the next restart
                                                // needs seven fresh stalled responses. The prepare
                                                // runs only when the context is a LifecycleOwner;
                                                // with any other context the stall goes unhandled.
                                                responseUrlCache.clear()
                                                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                                                    player?.stop()
                                                    player?.prepare()
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }

                    }

                })
                .addStethoInterceptor()
                .build()
        )

    private val eventHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last state mapped by the wrapper from addListener. It stays STATE_IDLE until a
     * listener is added and the player reports a change.
     */
    internal var _playerState = State.STATE_IDLE

    internal var player: ExoPlayer? = null
    /**
     * Chooses the data source chain in getDataSourceFactory. It is set by initializePlayer and
     * read again on every prepareVideo or prepareVideos call.
     */
    private var isCached = false

    /**
     * The single wrapper currently registered with the player, kept so addListener can remove it
     * before adding a replacement.
     */
    private var currentListener: Player.Listener? = null

    private var audioFocusChangeChangeListener: OnAudioFocusChangeListener? = null

    var ixmeRioExoEventListener: IxmeRioExoEventListener? = null

    /**
     * Builds a new factory on every call. Both branches wrap DefaultDataSource around the OkHttp
     * factory, so network loads always reach the response listener above. When caching is on, that
     * chain is wrapped further in CacheDataSourceFactory with the two size arguments.
     */
    private fun getDataSourceFactory(): DataSource.Factory {
        return if (isCached) {
            CacheDataSourceFactory(
                context,
                DefaultDataSource.Factory(context, httpDataSourceFactory),
                1073741824L,
                104857600L
            )
        } else {
            DefaultDataSource.Factory(context, httpDataSourceFactory)
        }
    }

    /**
     * Every call returns a new policy with its own retryTask, so debouncing applies within one
     * media source and not across sources.
     */
    private fun defaultLoadErrorHandlingPolicy(): DefaultLoadErrorHandlingPolicy {
        return object : DefaultLoadErrorHandlingPolicy() {
            /**
             * Null when the context is not a LifecycleOwner; in that case timeout-like errors
             * never trigger a re-prepare. Otherwise the prepare goes through the debounce helper
             * with a 1000 ms window on the owner's lifecycleScope.
             */
            private val retryTask: ((Unit) -> Unit)? = (context as? LifecycleOwner)?.let { owner ->
                debounce(1000L, owner.lifecycleScope) { _: Unit ->
                    owner.lifecycleScope.launch {
                        player?.prepare()
                    }
                }
            }

            /**
             * Walks the cause chain recursively and returns true if any link is one of the four
             * listed types. For example, an IOException whose cause is a SocketTimeoutException
             * returns true. A null link ends the walk with false.
             */
            private fun hasSocketTimeoutException(exception: Throwable?): Boolean {
                return when {
                    exception == null -> false
                    exception is SocketTimeoutException -> true
                    exception is BehindLiveWindowException -> true
                    exception is HttpDataSource.InvalidResponseCodeException -> true
                    exception is HlsPlaylistTracker.PlaylistStuckException -> true
                    else -> hasSocketTimeoutException(exception.cause)
                }
            }

            /**
             * Worked example: the 3rd failed attempt waits 2000 ms before retrying, and the 12th
             * waits 5000 ms.
             */
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                return if (loadErrorInfo.errorCount < 10) {
                    2000
                } else {
                    5000
                }
            }

            /**
             * Int.MAX_VALUE means a failing load keeps retrying for every data type instead of
             * raising a player error after a few attempts.
             */
            override fun getMinimumLoadableRetryCount(dataType: Int): Int =
                Int.MAX_VALUE

            /**
             * Media3 asks for a fallback selection whenever a load fails, so this override serves
             * as a hook to start the debounced re-prepare. The default selection is still
             * returned, so fallback behaviour is unchanged.
             */
            override fun getFallbackSelectionFor(
                fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
                loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
            ): LoadErrorHandlingPolicy.FallbackSelection? {
                if (hasSocketTimeoutException(loadErrorInfo.exception)) {
                    retryTask?.invoke(Unit)
                }
                return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
            }
        }
    }

    fun initializePlayer() {
        initializePlayer(false, false)
    }

    fun initializePlayer(isCached: Boolean = false) {
        initializePlayer(isCached, false)
    }

    /**
     * Returns early when a player already exists, so new isCached, audio-focus or buffer arguments
     * take effect only after releasePlayer. With the defaults, playback starts once 2000 ms are
     * buffered and resumes after a rebuffer at 1000 ms, and the buffer is kept between 2000 and
     * 6000 ms. handleAudioFocus lets the player manage focus itself, separately from gainAudio.
     */
    fun initializePlayer(isCached: Boolean = false, handleAudioFocus: Boolean = false, minIncreaseMs: Int = 2000, maxDecreaseMs: Int = 25000, minRetainMs: Int = 12000, bandwidthFraction: Float = 0.55f, bufferedFraction: Float = 0.375f, minBufferMs: Int = 2000, maxBufferMs: Int = 6000, bufferForPlaybackMs: Int = 2000, bufferForRebufferMs: Int = 1000) {
        if (player != null) return
        this.isCached = isCached
        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(minIncreaseMs, maxDecreaseMs, minRetainMs, bandwidthFraction, bufferedFraction, Clock.DEFAULT)
        val trackSelector = DefaultTrackSelector(context, trackSelectionFactory)
        // This default media source factory serves only non-HLS items. The prepare methods build
        // HLS sources themselves, using the same data source and policy.
        player = ExoPlayer.Builder(context).setTrackSelector(trackSelector).setAudioAttributes(audioAttributes, handleAudioFocus).setMediaSourceFactory(DefaultMediaSourceFactory(getDataSourceFactory()).setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy()))
            .setLoadControl(DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)).setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs).build()).build()

        playerView.player = player
        // Clears URLs recorded for an earlier player so they cannot count toward the stall check
        // of the new one.
        responseUrlCache.clear()

    }

    /**
     * Returns the rect filled by the platform call; the Boolean that says whether any part is
     * visible is dropped.
     */
    fun getGlobalVisibleRect(): Rect {
        val rect = Rect()
        getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Maps one to one onto the PlayerView constants. The when is exhaustive, so adding a
     * ResizeMode value requires a new branch here.
     */
    fun setResizeMode(resize: ResizeMode) {
        playerView.setResizeMode(
            when (resize) {
                ResizeMode.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                ResizeMode.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                ResizeMode.RESIZE_MODE_FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                ResizeMode.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                ResizeMode.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        )
    }

    @Keep
    enum class State {
        /**
         * SOMETHING catches any Media3 state integer not listed.
         */
        STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED, SOMETHING
    }

    /**
     * Returns the value recorded by the last callback rather than asking the player, so it stays
     * STATE_IDLE when no listener has been added.
     */
    fun getState() = _playerState

    @Keep
    enum class PlayWhenReadyChangeReason {
        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY, PLAY_WHEN_READY_CHANGE_REASON_REMOTE, PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM, SOMETHING
    }

    /**
     * Removes the previous wrapper first, so at most one forwarding listener is attached. Call it
     * after initializePlayer: with no player the wrapper is stored but never registered, and a new
     * player after releasePlayer needs this called again.
     */
    fun addListener(listener: Listener) {
        currentListener?.let { player?.removeListener(it) }
        val playerListener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height)
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                listener.onSurfaceSizeChanged(width, height)
            }

            override fun onRenderedFirstFrame() {
                listener.onRenderedFirstFrame()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // _playerState is updated before the listener is notified, so getState called
                // inside the callback already returns the new value.
                _playerState = when (playbackState) {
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
                // The Media3 error's message and cause are carried over into PlayerException.
                listener.onPlayerError(PlayerException(error.errorCode, error.message, error.cause))
            }

            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean, reason: Int
            ) {
                // Reasons this enum does not list arrive as SOMETHING.
                val exoPlayerReason = when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
                    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
                    else -> PlayWhenReadyChangeReason.SOMETHING
                }
                listener.onPlayWhenReadyChanged(playWhenReady, exoPlayerReason)
            }


            // Only ID3 BinaryFrame entries are collected, keyed by frame id, with the data
            // Base64-encoded without line breaks. The result stays null when none are present, so
            // the listener gets null rather than an empty object. If two frames share an id,
            // JSONObject.put keeps only the last.
            override fun onMetadata(metadata: Metadata) {
                val json: JSONObject? = {
                    var mutableJsonObject: JSONObject? = null
                    for (i in 0 until metadata.length()) {
                        val entry = metadata[i]
                        when (entry) {
                            is BinaryFrame -> {
                                if (mutableJsonObject == null) {
                                    mutableJsonObject = JSONObject()
                                }
                                val base64EncodedData: String =
                                    Base64.encodeToString(entry.data, Base64.NO_WRAP)
                                mutableJsonObject.put(entry.id, base64EncodedData)
                            }

                            else -> Unit
                        }
                    }
                    mutableJsonObject
                }()
                listener.onMetadata(json)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Null when mediaItem is null or carries no local configuration.
                val mediaItemUri = mediaItem?.localConfiguration?.uri
                listener.onMediaItemTransition(mediaItemUri)
            }

        }
        player?.addListener(playerListener)
        currentListener = playerListener
    }

    fun clearListener() {
        // Unregisters the wrapper from the current player, so the Listener gets no further
        // callbacks from it.
        currentListener?.let { player?.removeListener(it) }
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
        open fun onMetadata(json: JSONObject?) {}
        open fun onMediaItemTransition(uri: Uri?) {}
    }

    /**
     * Like the other playback controls below, this does nothing when no player has been
     * initialized.
     */
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player?.seekTo(mediaItemIndex, positionMs)
    }

    fun seekToNext() {
        player?.seekToNext()
    }

    /**
     * Speed must be greater than zero, as the annotation requires.
     */
    fun setPlaybackSpeed(@FloatRange(from = 0.0, fromInclusive = false) speed: Float) {
        player?.setPlaybackSpeed(speed)
    }


    /**
     * The content type is inferred from the URL. HLS gets a dedicated source with chunkless
     * preparation, which lets the player prepare from playlist information before fetching
     * segments. Any other type goes through the player's default media source factory. Either way
     * the current playlist is replaced before prepare.
     */
    fun prepareVideo(url: String) {
        val contentType = Util.inferContentType(Uri.parse(url))
        val mediaItem = MediaItem.Builder().setUri(url).build()
        if (contentType == C.CONTENT_TYPE_HLS) {
            player?.setMediaSource(
                HlsMediaSource.Factory(getDataSourceFactory())
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
            )
        } else {
            player?.setMediaItem(mediaItem)
        }
        player?.prepare()
    }

    /**
     * Prepares whatever media the player already holds, for example after stopVideo or an error.
     */
    fun prepareVideo() {
        player?.prepare()
    }

    /**
     * Clears the playlist and then appends the URLs in order, so a URL's index in the list equals
     * its mediaItemIndex for seekTo. An empty list leaves the player with nothing to play.
     */
    fun prepareVideos(urls: List<String>) {
        player?.clearMediaItems()
        urls.map {
            val contentType = Util.inferContentType(Uri.parse(it))

            val mediaItem = MediaItem.Builder().setUri(it).build()
            if (contentType == C.CONTENT_TYPE_HLS) {
                player?.addMediaSource(
                    HlsMediaSource.Factory(getDataSourceFactory())
                        .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem)
                )
            } else {
                player?.addMediaItem(mediaItem)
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
        // Media3's stop keeps the playlist, so prepareVideo() with no arguments can resume it.
        player?.stop()
    }

    fun releasePlayer() {
        releasePlayer(null)
    }

    /**
     * completion runs after release but before player is set to null, so inside it isInitPlayer
     * still returns true for a released player. With no player, completion is never invoked.
     */
    fun releasePlayer(completion: (() -> Unit)?) {
        player?.let {
            it.stop()
            it.release()
            completion?.invoke()
            responseUrlCache.clear()
            player = null
        }
    }

    /**
     * Returns -1 when there is no player. Media3 reports C.TIME_UNSET while the duration is
     * unknown.
     */
    fun getDuration() = player?.duration ?: -1L

    fun getCurrentPosition() = player?.currentPosition ?: -1L

    fun getCurrentMediaItemIndex() = player?.currentMediaItemIndex ?: -1

    /**
     * Null when there is no player.
     */
    fun getVolume() = player?.volume

    fun setVolume(volume: Float?) {
        // A null volume is ignored.
        volume?.let {
            setVolume(it)
        }
    }

    fun setVolume(@FloatRange(from = 0.0, to = 1.0) volume: Float) {
        player?.volume = volume
    }

    /**
     * With no player the fallback -1f is compared with 0f, so the result is false.
     */
    fun isMuted() = (player?.volume ?: -1f) == 0f

    fun setDeviceMuted(muted: Boolean) {
        player?.setDeviceMuted(muted)
    }

    fun isPlaying() = player?.isPlaying ?: false

    fun isInitPlayer(): Boolean {
        return player != null
    }

    /**
     * May be null, for example before the PlayerView has created a surface.
     */
    fun getVideoSurfaceView(): View? {
        return playerView.videoSurfaceView
    }

    val hasError: Boolean
        get() = player?.playerError != null

    @Keep
    interface OnAudioFocusChangeListener {
        fun onLoss()
        fun onGain()
    }

    fun setOnAudioFocusChangeListener(onAudioFocusChangeListener: OnAudioFocusChangeListener) {
        // Used only by the focus request that gainAudio builds, so set it before calling
        // gainAudio.
        this.audioFocusChangeChangeListener = onAudioFocusChangeListener
    }

    /**
     * The focus request currently held, kept so it can be abandoned later.
     */
    private var requestAudioFocus: AudioFocusRequestCompat? = null
    /**
     * Abandons any earlier request first, so at most one request is held. It then asks for
     * AUDIOFOCUS_GAIN with media attributes. The result of the request is not checked, and any
     * exception is only logged.
     */
    fun gainAudio() {
        try {
            requestAudioFocus?.let { previousFocusRequest ->
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                AudioManagerCompat.abandonAudioFocusRequest(audioManager, previousFocusRequest)
            }
            requestAudioFocus =
                AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN).setAudioAttributes(
                    AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE).build()
                ).setOnAudioFocusChangeListener { focusChange ->
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> audioFocusChangeChangeListener?.onLoss()
                        AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> audioFocusChangeChangeListener?.onGain()
                    }
                }.build()
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioManagerCompat.requestAudioFocus(audioManager, requestAudioFocus!!)
        } catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }

    }

    fun releaseAudio() {
        try {
            requestAudioFocus?.let {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
            }
        } catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }

        // Cleared even when abandoning threw, so the next gainAudio starts without an earlier
        // request.
        requestAudioFocus = null

    }

    fun setShutterBackgroundColor(@ColorInt color: Int) {
        playerView.setShutterBackgroundColor(color)
    }

    @Keep
    class PlayerException(val errorCode: Int, message: String?, cause: Throwable?) : Exception(message, cause)

    @Keep
    enum class ResizeMode {
        RESIZE_MODE_FIT, RESIZE_MODE_FIXED_WIDTH, RESIZE_MODE_FIXED_HEIGHT, RESIZE_MODE_FILL, RESIZE_MODE_ZOOM
    }


    @Keep
    interface IxmeRioExoEventListener {
        /**
         * Called on the main thread for every HTTP response the player's data source receives,
         * including failures.
         */
        fun onResponseCode(code: Int)
    }
}
