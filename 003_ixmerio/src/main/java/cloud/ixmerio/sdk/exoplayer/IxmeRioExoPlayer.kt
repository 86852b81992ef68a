/*
 * Wraps an ExoPlayer and its StyledPlayerView in a ConstraintLayout so callers can play one HLS or
 * progressive URL, or a playlist of them, through a small API. initializePlayer builds the player
 * once, with an OkHttp data source, optional disk caching, adaptive track selection, buffer limits
 * and a load-error policy that retries without end; the prepare, play and seek methods then drive
 * it, and releasePlayer tears it down so it can be built again. Two restart paths act on the same
 * main-thread player: an OkHttp event listener that restarts playback when only playlist responses
 * arrive while stalled, and a socket-timeout retry inside the error policy. Player events reach
 * callers through one wrapped Listener, which also keeps the cached playback state, while audio
 * focus is requested and abandoned separately by gainAudio and releaseAudio.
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
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.BinaryFrame
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

/**
 * Every public method tolerates a missing player by doing nothing or returning a fallback value,
 * so calls made before initializePlayer or after releasePlayer are silent no-ops.
 */
@Keep
class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 응답 URL 재생 여부 판단을 위한 캐시 최대 사이즈 (7개)
     */
    companion object {
        /**
         * Also the number of collected responses that triggers the stall check, since that check
         * runs only once the cache is full.
         */
        private const val CONST_MAX_RESPONSE_URL_CACHE_SIZE = 7
    }

    /**
     * PlayerView가 포함된 레이아웃 인스턴스
     */
    internal val view: View by lazy {
        // Inflating with this as the root attaches the layout to this view, so the first access
        // both builds the view tree and returns it.
        inflate(context, R.layout.ixmerio_player, this)
    }

    /**
     * PlayerView 뷰 인스턴스
     */
    private val playerView: StyledPlayerView by lazy {
        view.findViewById(R.id.ixmeRioExoPlayerView)
    }

    /**
     * Touching playerView here forces both lazy delegates, so the layout is inflated during
     * construction; the lazy declarations must stay above this block or their delegates are not
     * yet set when it runs.
     */
    init {
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * ExoPlayer 인스턴스
     */
    internal var player: ExoPlayer? = null

    /**
     * 응답 URL 캐시
     * 최근 7개만 저장
     */
    private val responseUrlCache = object : LinkedHashMap<Long, String>() {
        // Called after each put; once an insert makes the size 8, the oldest insertion is dropped,
        // so the map holds at most 7 URLs in arrival order.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, String>?): Boolean {
            return size > CONST_MAX_RESPONSE_URL_CACHE_SIZE
        }
    }

    /**
     * OkHttp 기반 HTTP 데이터 소스 팩토리 (응답 코드 전달 및 재생 정체 감지)
     */
    @SuppressLint("WrongConstant")
    private val httpDataSourceFactory: HttpDataSource.Factory =
        OkHttpDataSource.Factory(
            OkHttpClient.Builder()
                .eventListener(object : EventListener() {
                    // Runs on an OkHttp thread for every HTTP response made through this client,
                    // whether playlist, segment or any other request.
                    override fun responseHeadersEnd(call: Call, response: Response) {
                        super.responseHeadersEnd(call, response)
                        // The listener callback and all player access below are posted to the main
                        // looper instead of running on the network thread.
                        view.post{
                            ixmeRioExoEventListener?.onResponseCode(response.code())
                        }
                        /**
                         * 재생 중이 아니면서 로딩 중인 동안 성공 응답을 받은 URL을 수집하고,
                         * 최근 URL이 모두 HLS 목록이면 플레이어를 다시 시작
                         */
                        if (response.isSuccessful) {
                            view.post {
                                // Collects only while the player wants data but is not playing,
                                // such as while stalled; with a null player both comparisons are
                                // false and nothing is collected.
                                if (player?.isPlaying == false && player?.isLoading == true) {
                                    // Keys are wall-clock milliseconds, so two responses handled
                                    // in the same millisecond share a key and the later URL
                                    // replaces the earlier one without growing the map.
                                    responseUrlCache.put(
                                        System.currentTimeMillis(),
                                        response.request().url().toString()
                                    )
                                    // Because removeEldestEntry caps the size at 7, this is true
                                    // exactly when the map is full.
                                    if (responseUrlCache.size >= CONST_MAX_RESPONSE_URL_CACHE_SIZE) {
                                        // Keeps URLs that inferContentType does not classify as
                                        // HLS, such as segment files; an empty result means the
                                        // last 7 successful responses were all playlists. Example:
                                        // six .m3u8 refreshes and one .ts segment leave one URL,
                                        // so no restart happens.
                                        val urls = responseUrlCache.values.filter { url ->
                                            Util.inferContentType(Uri.parse(url)) != C.TYPE_HLS
                                        }
                                        if (urls.isEmpty()) {
                                            // Clearing first means a further restart needs 7 fresh
                                            // playlist-only responses.
                                            responseUrlCache.clear()
                                            /** 일정 간격동안 재생 가능한 상태인 데이터가 없음으로 다시 시작 */
                                            player?.stop()
                                            // Restart order: stop and prepare reload the current
                                            // media, seekToNext advances (for a live item, toward
                                            // its live edge), and play resumes playback.
                                            player?.prepare()
                                            player?.seekToNext()
                                            player?.play()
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


    private val eventHandler: Handler = Handler(Looper.getMainLooper())

    private val bandwidthMeterEventListener = BandwidthMeter.EventListener { elapsedMs, bytesTransferred, bitrateEstimate ->
    }

    /**재생 상태 */
    internal var _playerState: State = State.STATE_IDLE

    /**
     * The single Player.Listener wrapper built by addListener, kept so it can be removed before
     * being replaced or by clearListener.
     */
    private var currentListener: Player.Listener? = null

    /**
     * 오디오 포커스 요청
     */
    private var requestAudioFocus: AudioFocusRequestCompat? = null

    /**
     * Read when a focus change arrives, so setting it after gainAudio still takes effect for later
     * changes.
     */
    private var audioFocusChangeChangeListener: OnAudioFocusChangeListener? = null

    /**
     * 응답 상태에 따른 콜백 리스너
     */
    var ixmeRioExoEventListener: IxmeRioExoEventListener? = null

    /**
     * 응답 상태에 따른 콜백 리스너
     */
    @Keep
    fun interface IxmeRioExoEventListener {
        /**
         * Called on the main thread with the HTTP status code of every response made through this
         * player's OkHttp client, successful or not.
         */
        fun onResponseCode(responseCode:Int)
    }

    /**
     * 오디오 포커스 변경시 받을 수 있는 콜백 리스너
     */
    @Keep
    interface OnAudioFocusChangeListener {
        /**
         * onLoss covers permanent, transient and duckable losses, and onGain covers all gain
         * kinds; see gainAudio.
         */
        fun onGain()
        fun onLoss()
    }

    /**
     * 비디오 미디어 리ㄴ사이즈 타입 열거형
     */
    @Keep
    enum class ResizeMode {
        /**
         * 스크린 사이즈 맞추기 (빈공간 발생)
         */
        RESIZE_MODE_FIT,

        /**
         * 스크린 너비 맞추기 (비디압 위아래 빈공간 )
         */
        RESIZE_MODE_FIXED_WIDTH,

        /**
         * 스크린 높이 맞추기 (비디오 좌우 텅빈공간)
         */
        RESIZE_MODE_FIXED_HEIGHT,

        /**
         * 스크린에 잘리게 표시
         */
        RESIZE_MODE_FILL,

        /**
         * 스크린에 꽉차게 표시
         */
        RESIZE_MODE_ZOOM
    }

    /**
     * 플레이어 에러 클래스
     */
    @Keep
    class PlayerException(cause: Throwable?) : Exception(cause)

    /**
     * 재생 상태 열거형
     */
    @Keep
    enum class State {
        /**
         * 재생 전 상태
         */
        STATE_IDLE,

        /**
         * 재생하는데 필요한만큼 충분한 데이터가 없음
         */
        STATE_BUFFERING,

        /**
         * 바로 재생이 가능한 상태
         */
        STATE_READY,

        /**
         * 비디오가 끝난 상태
         */
        STATE_ENDED,

        SOMETHING
    }

    /**
     * 비디오 재생 가능 상태로 변경한 이유
     */
    @Keep
    enum class PlayWhenReadyChangeReason {
        /**
         * 사용자가 play() or pause()를 호출하여 변경된 상태
         */
        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,

        /**
         * 오디오 포커스를 다른 플레이어가 요청하여 변경된 상태
         */
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,

        /**
         * 출력이 다른 기기로 변경되었거나 블루투스 기기가 끊겨서 변경된 상태
         */
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,

        /**
         * 원거리 제어에 의하여 변경된 상태
         */
        PLAY_WHEN_READY_CHANGE_REASON_REMOTE,

        /**
         * 미디어 아이템이 끝난 상태 (ex: 비디오 종료)
         */
        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM,

        SOMETHING
    }

    /**
     * 플레이어 이벤트 콜백 리스너
     */
    @Keep
    interface Listener {
        /**
         * All callbacks have empty defaults, so implementers override only what they need; they
         * are delivered through the wrapper built in addListener.
         */
        fun onVideoSizeChanged(width:Int, height:Int) {}
        fun onSurfaceSizeChanged(width:Int, height:Int) {}
        fun onRenderedFirstFrame() {}
        fun onPlaybackStateChanged(state: State) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlayerException) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: PlayWhenReadyChangeReason) {}
        fun onMetadata(metadata: JSONObject?) {}
        fun onMediaItemTransition(uri: Uri?) {}
    }

    /**
     * Chooses between the caching and the plain data source factory; set by initializePlayer and
     * read again each time prepareVideo or prepareVideos builds an HLS source.
     */
    private var isCached = false

    /**
     * Both branches wrap the same OkHttp factory in DefaultDataSource, so HTTP(S) loads always
     * pass through the response listener above, while local URIs are handled by DefaultDataSource.
     */
    private fun getDataSourceFactory(): DataSource.Factory {
        return if (isCached) {
            CacheDataSourceFactory(
                context,
                DefaultDataSource.Factory(context, httpDataSourceFactory),
                1024L * 1024 * 1024, // 1 GB
                100L * 1024 * 1024 // 100MB
            )
        } else {
            DefaultDataSource.Factory(context, httpDataSourceFactory)
        }
    }

    /**
     * 비디오 재생 관련한 데이터 회수 정책
     */
    private fun defaultLoadErrorHandlingPolicy() = object : DefaultLoadErrorHandlingPolicy() {

        // Walks the cause chain until it finds a SocketTimeoutException or reaches the end.
        // Example: an IOException whose cause is a SocketTimeoutException returns true on the
        // second step; a chain without one reaches null and returns false.
        private fun hasSocketTimeoutException(e: Throwable?): Boolean {
            return if (e == null) false
            else if (e is SocketTimeoutException) true
            else hasSocketTimeoutException(e.cause)
        }

        /**
         * 데이터 회수 시, 특정 조건에 따라 회수 시도 재개를 정의 (지연 시간(Delay) 제어)
         */
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // Error counts 1 through 9 retry after 2 s, and every retry from the tenth error
            // onward waits 5 s.
            return if (loadErrorInfo.errorCount < 10) 2000 else 5000
        }

        /**
         * 데이터 회수 시, 특정 조건에 따라 회수 시도 재개를 정의 (회수 횟수 제어)
         */
        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            /** 무한으로 재생 요청 진행 */
            return Int.MAX_VALUE
        }

        // Used only as a hook that sees each load error; the fallback choice itself is left to the
        // default policy.
        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
        ): LoadErrorHandlingPolicy.FallbackSelection? {

            // A timeout anywhere in the cause chain triggers the debounced restart on top of the
            // normal retry. retryTask is null when the context is not a LifecycleOwner, and then
            // no restart happens; each call to defaultLoadErrorHandlingPolicy builds its own
            // retryTask, so debouncing is per policy instance.
            if (hasSocketTimeoutException(loadErrorInfo.exception)) {
                retryTask?.invoke(Unit)
            }
            return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
        }

        /**
         * 소켓 타임아웃 발생 시 300ms 디바운스 후 플레이어 재시작
         */
        private val retryTask: ((Unit) -> Unit)? = (context as? LifecycleOwner)?.let { owner ->
            debounce(300L, owner.lifecycleScope) { _: Unit ->
                view.post {
                    // Stop and prepare reload the current item, a live item moves to its live
                    // edge, and playback resumes only if it was wanted; posted to the main thread
                    // where the player is otherwise used.
                    player?.stop()
                    player?.prepare()
                    if (player?.isCurrentMediaItemLive == true) player?.seekToDefaultPosition()
                    if (player?.playWhenReady == true) player?.play()
                }
            }
        }
    }

    /**
     * Player 초기화
     */
    fun initializePlayer() {
        // Shortcut for no caching, no player-managed audio focus and the default tuning values.
        initializePlayer(isCached = false, handleAudioFocus = false)
    }

    /**
     * Player 초기화
     */
    fun initializePlayer(isCached: Boolean = false) {
        // Keeps handleAudioFocus false; the tuning values take their defaults.
        initializePlayer(isCached, handleAudioFocus = false)
    }

    /**
     * Player 초기화
     */
    fun initializePlayer(
        isCached: Boolean = false,
        handleAudioFocus: Boolean = false,
        minDurationForQualityIncreaseMs: Int = 2000,
        maxDurationForQualityDecreaseMs: Int = 25000,
        minDurationToRetainAfterDiscardMs: Int = 12000,
        bandwidthFraction: Float = 0.55f,
        bufferedFraction: Float = 0.375f,
        minBufferMs: Int = 2000,
        maxBufferMs: Int = 6000,
        bufferForPlaybackMs: Int = 2000,
        bufferForPlaybackAfterRebufferMs: Int = 1000
    ) {
        // A second call is ignored, along with any new arguments; call releasePlayer first to
        // rebuild with different settings.
        if (player != null) return
        // Must be stored before getDataSourceFactory runs below, because that method reads this
        // field.
        this.isCached = isCached
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // The bandwidth meter is a process-wide singleton, so its estimate is shared with any
        // other player in the app.
        val bandwidthMeter: BandwidthMeter =
            DefaultBandwidthMeter.getSingletonInstance(context)
        // Quality goes up only with at least minDurationForQualityIncreaseMs buffered, goes down
        // unless more than maxDurationForQualityDecreaseMs is buffered, and uses bandwidthFraction
        // of the estimate. Example with the defaults: an estimate of 4,000,000 bps allows tracks
        // up to about 2,200,000 bps.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(
            minDurationForQualityIncreaseMs,
            maxDurationForQualityDecreaseMs,
            minDurationToRetainAfterDiscardMs,
            bandwidthFraction,
            bufferedFraction,
            Clock.DEFAULT
        )
        val trackSelector = DefaultTrackSelector(context, videoTrackSelectionFactory)

        // With handleAudioFocus true, ExoPlayer requests and abandons focus itself as playback
        // starts and stops, apart from gainAudio and releaseAudio. DefaultLoadControl.Builder
        // rejects buffer values where bufferForPlaybackMs or bufferForPlaybackAfterRebufferMs
        // exceeds minBufferMs, or where minBufferMs exceeds maxBufferMs.
        player = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setAudioAttributes(audioAttributes, handleAudioFocus)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(getDataSourceFactory())
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),)
                    .setBufferDurationsMs(
                        minBufferMs,
                        maxBufferMs,
                        bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs
                    )
                    .build()
            )
            .build()
        // Binding the view attaches the video surface; until this runs the StyledPlayerView shows
        // nothing.
        playerView.player = player
        // Starts stall detection from an empty window for the new player.
        responseUrlCache.clear()
    }

    /**
     * Fills a new Rect with this view's visible area in root coordinates through the View overload
     * and returns it.
     */
    fun getGlobalVisibleRect(): Rect =
        Rect().apply { getGlobalVisibleRect(this) }

    fun setResizeMode(
        resize: ResizeMode
    ) {
        // One-to-one mapping onto AspectRatioFrameLayout constants; the exhaustive when makes any
        // new enum value a compile error until it is mapped here.
        val resizeMode = when (resize) {
            ResizeMode.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ResizeMode.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            ResizeMode.RESIZE_MODE_FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            ResizeMode.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        playerView.resizeMode = resizeMode
    }

    /**
     * 현재 재생 상태 반환
     * @return STATE_IDLE or STATE_BUFFERING or STATE_READY or STATE_ENDED or SOMETHING
     */
    val state: State get() = _playerState

    /**
     * ExoPlayer 이벤트 리스너 등록
     */
    fun addListener(listener: Listener) {
        // Only one caller listener is active at a time, so the previous wrapper is removed before
        // being replaced. The new wrapper is attached only if a player already exists, and
        // initializePlayer does not attach it later, so call this after initializePlayer.
        if (currentListener != null) player?.removeListener(currentListener!!)
        currentListener = object : Player.Listener {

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
                // state is updated only here, so it keeps its last value when no listener is
                // registered; unknown ints map to SOMETHING.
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
                // Only the cause is passed on, so the PlaybackException error code is not
                // forwarded and the wrapped cause may be null.
                listener.onPlayerError(PlayerException(error.cause))
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                val reasonState = when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY ->  PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE ->  PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
                    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM ->  PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
                    else -> PlayWhenReadyChangeReason.SOMETHING
                }
                listener.onPlayWhenReadyChanged(playWhenReady, reasonState)
            }

            override fun onMetadata(metadata: Metadata) {

                var jsonObject: JSONObject? = null
                // Only ID3 binary frames are collected and other entry types are skipped; the
                // object is created on the first such frame, so listeners get null when there are
                // none.
                for (index in 0 until metadata.length()) {
                    val entry = metadata[index]
                    if (entry is BinaryFrame) {
                        if (jsonObject == null) jsonObject = JSONObject()
                        // Keyed by frame id, with the data as Base64 without line breaks; a
                        // repeated id overwrites the earlier value, leaving only the last frame
                        // with that id.
                        jsonObject.put(entry.id, Base64.encodeToString(entry.data, Base64.NO_WRAP))
                    }
                }
                listener.onMetadata(jsonObject)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Null when the transition is to no item or the item has no local configuration.
                val uri = mediaItem?.localConfiguration?.uri
                listener.onMediaItemTransition(uri)
            }
        }
        player?.addListener(currentListener!!)
    }

    /**
     * ExoPlayer 이벤트 리스너 해지
     */
    fun clearListener() {
        // The wrapper reference is kept, so a later addListener removes it again, which has no
        // further effect.
        currentListener?.run { player?.removeListener(this) }
    }

    /**
     * 해당 시간만큼 이동해서 재생
     * @param positionMs 시간
     */
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    /**
     * 해당 미디어 아이템의 해당 시간으로 이동해서 재생
     * @param mediaItemIndex 미디어 아이템 인덱스
     * @param positionMs 시간
     */
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player?.seekTo(mediaItemIndex, positionMs)
    }

    /**
     * 플레이어 재생 속도 설정
     * @param speed (Default = 1.0f)
     */
    fun setPlaybackSpeed(@FloatRange(from = 0.0, fromInclusive = false) speed: Float) {
        player?.setPlaybackSpeed(speed)
    }

    /**
     * 비디오 플레이에 사용할 URL 설정
     * @param url HLS or URL
     */
    fun prepareVideo(url: String) {

        // The type is judged from the URI alone; for example, a path ending in .m3u8 is treated as
        // HLS.
        val contentType = Util.inferContentType(Uri.parse(url))
        val mediaItem = MediaItem.Builder().setUri(url).build()

        // HLS gets an explicit source so that chunkless preparation can be enabled, letting the
        // player prepare from the playlist without loading segments first; both branches replace
        // the whole playlist.
        if (contentType == C.TYPE_HLS) {
            player?.setMediaSource(
                HlsMediaSource.Factory(getDataSourceFactory())
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy())
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
            )
        } else {
            // Uses the DefaultMediaSourceFactory set in initializePlayer, with the data source
            // factory chosen at that time.
            player?.setMediaItem(mediaItem)
        }
        player?.prepare()
    }

    /**
     * 비디오 플레이어에 적용된 소스로 재생 준비
     */
    fun prepareVideo() {
        player?.prepare()
    }

    /**
     * 비디오 플레이어에 비디오 소스 여러개를 한번에 설정
     * @param urls HLS or URL
     */
    fun prepareVideos(urls: List<String>) {
        // The playlist is rebuilt from scratch, so item indices follow the order of urls; an empty
        // list leaves an empty playlist.
        player?.clearMediaItems()
        urls.forEach { url ->

            val contentType = Util.inferContentType(Uri.parse(url))
            val mediaItem = MediaItem.Builder().setUri(url).build()

            if (contentType == C.TYPE_HLS) {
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
        // One prepare after all items are added; getCurrentMediaItemIndex and
        // seekTo(mediaItemIndex, positionMs) use these indices.
        player?.prepare()
    }

    /**
     * 비디오 재생
     */
    fun playVideo() {
        player?.play()
    }

    /**
     * 비디오 일시정지
     */
    fun pauseVideo() {
        player?.pause()
    }

    /**
     * 비디오 중지
     */
    fun stopVideo() {
        player?.stop()
    }

    /**
     * 플레이어 종료 및 캐시 데이터 제거
     */
    @JvmOverloads
    fun releasePlayer(callback:(()->Unit)? = null) {
        // No-op without a player. The callback runs after release while player still refers to the
        // released instance; afterwards player is null so initializePlayer can build a new one,
        // and the view keeps the old player until that rebinds it.
        player?.run {
            stop()
            release()
            callback?.invoke()
            responseUrlCache.clear()
            player = null
        }
    }

    /**
     * 비디오 전체 길이 요청
     *
     * @return 비디오 전체 길이
     */
    fun getDuration(): Long {
        // -1 means there is no player; with a player, an unknown duration comes back as
        // C.TIME_UNSET.
        return player?.duration ?: -1L
    }

    /**
     * 현재 재생중인 포지션 요청
     *
     * @return 재생 포지션
     */
    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: -1L
    }

    /**
     * 현재 재생중인 MediaSource 요청
     * PrepareVideos() 사용해서 소스를 여러개 처리하는 경우 현재 재생중인 소스의 index를 반환
     * @return 현재 재생중인 비디오 소스 인덱스
     */
    fun getCurrentMediaItemIndex(): Int {
        return player?.currentMediaItemIndex ?: -1
    }

    fun getVolume(): Float? {
        return player?.volume
    }

    /**
     * 볼륨 설정
     */
    fun setVolume(volume: Float?) {
        // A null volume returns without changing anything; otherwise the call goes to the non-null
        // overload.
        setVolume(volume ?: return)
    }

    /**
     * 볼륨 설정
     */
    fun setVolume(@FloatRange(from = 0.0, to= 1.0) volume: Float) {
        player?.volume = volume
    }

    /**
     * 소리 중지
     */
    fun setDeviceMuted(muted: Boolean) {
        player?.setDeviceMuted(muted)
    }

    /**
     * 비디오 실행 여부
     *
     * @return 재생 여부
     */
    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    /**
     * Init Player 여부 확인
     */
    fun isInitPlayer(): Boolean {
        return player != null
    }

    fun getVideoSurfaceView(): View? {
        return playerView.videoSurfaceView

    }

    /**
     * ExoPlayer 플레이어 에러 발생 여부
     */
    val hasError: Boolean get() = player?.playerError != null

    /**
     * Stored for the focus callback built in gainAudio.
     */
    fun setOnAudioFocusChangeListener(onAudioFocusChangeListener: OnAudioFocusChangeListener) {
        this.audioFocusChangeChangeListener = onAudioFocusChangeListener
    }

    /**
     * 오디오 포커스 시작
     */
    fun gainAudio() {
        // Any previous request is abandoned first, so this view holds at most one focus request;
        // failures are only logged and leave requestAudioFocus at whatever was last assigned.
        try {
            requestAudioFocus?.run {
                AudioManagerCompat.abandonAudioFocusRequest(
                    (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager),
                    this
                )
            }
            requestAudioFocus = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                        .build()
                )
                .setOnAudioFocusChangeListener {
                    // All loss kinds, including transient and duckable ones, are reported as
                    // onLoss and all gain kinds as onGain; AUDIOFOCUS_NONE and other values are
                    // ignored.
                    when (it) {
                        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            audioFocusChangeChangeListener?.onLoss()
                        }
                        AudioManager.AUDIOFOCUS_GAIN,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                            audioFocusChangeChangeListener?.onGain()
                        }
                        AudioManager.AUDIOFOCUS_NONE -> {}
                    }
                }
                .build()
            requestAudioFocus?.run {
                AudioManagerCompat.requestAudioFocus(
                    (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager),
                    this
                )
            }
        } catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }
    }

    /**
     * 오디오 포커스 중지
     */
    fun releaseAudio() {
        try {
            requestAudioFocus?.run {
                AudioManagerCompat.abandonAudioFocusRequest(
                    (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager),
                    this
                )
            }
        } catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }
        // Cleared even when abandoning threw, so a later gainAudio does not try to abandon the
        // same request again.
        requestAudioFocus = null
    }

}
