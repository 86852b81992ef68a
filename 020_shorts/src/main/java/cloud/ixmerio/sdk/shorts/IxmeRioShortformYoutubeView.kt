/*
 * A layout that plays a YouTube video inside a WebView and lays a poster image over it. Playback
 * is driven by running JavaScript that hands typed messages to a page-side message manager.
 * Replies and events come back through BridgeInterface, are posted to the main thread as LiveData,
 * and are handled in setupWebView's observer. That observer keeps the playing, muted, duration and
 * current-time state and shows, fades or hides the poster. A lifecycle-bound coroutine polls the
 * page for current time and player state while the host is started, and destroy tears down the
 * observers and the WebView.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardYoutubeData
import com.bumptech.glide.RequestManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioShortformYoutubeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * View.inflate with a non-null root attaches the layout to this view and returns that root, so
     * the lookups below search this layout; the first access of any lazy child inflates it.
     */
    private val view: View by lazy {
        inflate(
            context, R.layout.view_short_form_youtube_player_ixmerio, this
        )
    }

    internal val poster: ImageView by lazy {
        view.findViewById(R.id.viewShortsYoutubePoster)
    }

    private val webView: WebView by lazy {
        view.findViewById(R.id.viewShortsYoutubeWebView)
    }

    /**
     * Keeps the WebView so that parsed events can be posted onto its thread before they reach
     * LiveData.
     */
    private val bridgeInterface: BridgeInterface by lazy {
        BridgeInterface(webView)
    }

    private var _isInit = false
    val isInit: Boolean
        get() = _isInit

    private var _isPlaying = false
    val isPlaying: Boolean
        get() = _isPlaying

    private var _isMuted = false
    val isMuted: Boolean
        get() = _isMuted

    private var _youtubeId: String? = null
    val youtubeId: String? get() = _youtubeId

    /**
     * srn is sent together with youtubeId in every message, so the page can route each command to
     * the right player.
     */
    private var srn: String? = null

    /**
     * Held in milliseconds, converted from the seconds in the GET_DURATION reply; it stays 0 until
     * that reply arrives.
     */
    private var _duration: Long = 0L
    val duration: Long get() = _duration

    /**
     * In milliseconds, updated by the polling replies and set directly by seekTo.
     */
    private var _currentTime: Long = 0L
    val currentTime: Long get() = _currentTime

    private var _videoUrl: String? = null
    val videoUrl: String? get() = _videoUrl

    /**
     * Only stores the values and sends nothing to the page; every later command carries the new
     * srn and youtubeId.
     */
    fun setData(srn: String?, data: IxmeRioShortformCardYoutubeData) {
        this.srn = srn
        _videoUrl = data.externalVideoUrl
        _youtubeId = data.externalVideoId
    }

    fun setData(srn: String?, videoUrl: String?, youtubeId: String?) {
        this.srn = srn
        _videoUrl = videoUrl
        _youtubeId = youtubeId
    }

    /**
     * The scale type is set before the null check, so the poster is center-cropped even when no
     * URL is given and its current image is kept.
     */
    fun setPoster(requestManager: RequestManager, posterUrl: String?) {
        poster.scaleType = ImageView.ScaleType.CENTER_CROP
        if (posterUrl == null) return

        requestManager.load(posterUrl)
            .dontAnimate()
            .optionalCenterCrop()
            .into(poster)
    }

    /**
     * The play message is fire-and-forget; _isPlaying changes only when the page reports a state
     * change or answers a state poll.
     */
    fun playVideo() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_PLAY_VIDEO,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn,
                youtubeId = youtubeId
            )
        )

    }

    fun pauseVideo() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_PAUSE_VIDEO,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn,
                youtubeId = youtubeId
            )
        )
    }

    /**
     * Pauses and stops polling but keeps the WebView and the observers, so the view can be played
     * again, unlike after destroy.
     */
    fun release() {
        pauseVideo()
        cancelCurrentTimeJob()
    }

    /**
     * Polling and both lifecycle observers are removed before the WebView is destroyed, so no tick
     * or event arrives for the WebView once it is gone.
     */
    fun destroy() {
        cancelCurrentTimeJob()
        (context as? LifecycleOwner)?.let { owner ->
            lifecycleObserver?.let { owner.lifecycle.removeObserver(it) }
            bridgeInterface.receivedYoutubeShortsData.removeObservers(owner)
        }
        lifecycleObserver = null
        if (webView.parent != null) {
            webView.loadUrl("about:blank")
        }
        webView.destroy()
    }

    /**
     * _currentTime is updated at once so the end checks use the new position before the next poll.
     * The page expects seconds, for example 12500 ms becomes 12.5.
     */
    fun seekTo(position: Long) {
        _currentTime = position
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_SEEK_TO,
            IxmeRioShortformYoutubeMessageSdkYtpSeekTo(
                srn = srn, youtubeId = youtubeId, target = (position.toDouble() / 1_000)
            )
        )
    }

    /**
     * The flag is set before the page confirms the change; a GET_IS_MUTED reply overwrites it with
     * the page's value.
     */
    fun setVideoMute() {
        _isMuted = true
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_MUTE,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn, youtubeId = youtubeId
            )
        )
    }

    fun setVideoUnmute() {
        _isMuted = false
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_UNMUTE,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn, youtubeId = youtubeId
            )
        )
    }

    /**
     * The poster is shown before the page destroys and reloads the player, so the reload happens
     * behind it.
     */
    fun refresh() {
        poster.visibility = View.VISIBLE
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_DESTROY_AND_RELOAD,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn, youtubeId = youtubeId
            )
        )
    }

    /**
     * The getter reads the poster directly, so the backing field is never read. The initializer
     * touches poster, which inflates the layout while the view is being constructed.
     */
    var posterVisibility: Int = poster.visibility
        set(value) {
            poster.visibility = value
            field = value
        }
        get() = poster.visibility

    private var onInitializeListener: OnInitializeListener? = null
    private var onDurationListener: OnDurationListener? = null
    private var onEndedListener: OnEndedListener? = null
    private var onPlayingListener: OnPlayingListener? = null
    private var onErrorListener: OnErrorListener? = null

    @Keep
    class PlayerException(
        val code: Int?
    ) : Exception()

    fun setOnInitializeListener(onInitializeListener: OnInitializeListener) {
        this.onInitializeListener = onInitializeListener
    }

    fun setOnDurationListener(onDurationListener: OnDurationListener) {
        this.onDurationListener = onDurationListener
    }

    fun setOnEndedListener(onEndedListener: OnEndedListener) {
        this.onEndedListener = onEndedListener
    }

    fun setOnPlayingListener(onPlayingListener: OnPlayingListener) {
        this.onPlayingListener = onPlayingListener
    }

    fun setOnErrorListener(onErrorListener: OnErrorListener) {
        this.onErrorListener = onErrorListener
    }

    /**
     * Armed once playback is seen between 0 and 500 ms and disarmed when onEnded fires. As a
     * result, onEnded fires once per run from the start of the video to its end.
     */
    private var canCheckEnded = false

    fun interface OnInitializeListener {
        fun onInitialize()
    }

    fun interface OnDurationListener {
        fun onDuration(duration: Long)
    }

    fun interface OnEndedListener {
        fun onEnded()
    }

    fun interface OnPlayingListener {
        fun onPlayed(isPlaying: Boolean)
    }

    fun interface OnErrorListener {
        fun onError(cause: PlayerException)
    }

    /**
     * parse returns null for any code not listed here, such as 4. The handlers compare the result
     * with PLAYING, so an unknown code counts as not playing.
     */
    enum class State(val code: Int) {
        NOT_INITIALIZE(-1), FINISH(0), PLAYING(1), PAUSE(2), BUFFERING(3), SIGNAL(5);

        companion object {
            fun parse(code: Int): State? = when (code) {
                -1 -> NOT_INITIALIZE
                0 -> FINISH
                1 -> PLAYING
                2 -> PAUSE
                3 -> BUFFERING
                5 -> SIGNAL
                else -> null
            }
        }
    }

    /**
     * The optional chaining turns the call into a no-op while the page's message manager is not
     * loaded. The message JSON is inlined as a JavaScript object literal, and the result callback
     * is ignored.
     */
    private fun sendMessageForWebYoutube(
        type: IxmeRioShortformYoutubeSendingMessage,
        message: IxmeRioShortformBaseMessage
    ) {
        val script =
            "window.cloud?.ixmerio?.ExternalMessageManager?.send('${type.name}', ${message.toJson()})"
        webView.evaluateJavascript(script) {

        }
    }

    private fun getVideoMute() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_IS_MUTED,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn,
                youtubeId = youtubeId
            )
        )
    }

    private fun getVideoState() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_PLAYER_STATE,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn,
                youtubeId = youtubeId
            )
        )
    }

    private fun getCurrentTime() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_CURRENT_TIME,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn,
                youtubeId = youtubeId
            )
        )
    }

    private fun getDuration() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_DURATION,
            IxmeRioShortformYoutubeBaseMessage(
                srn = srn,
                youtubeId = youtubeId
            )
        )
    }

    private var currentMillisJob: Job? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    /**
     * Derived from the context on every access; it is null when the context is not a
     * LifecycleOwner, and then no polling job is started.
     */
    private val lifecycleScope: LifecycleCoroutineScope? get() = (context as? LifecycleOwner)?.lifecycleScope

    /**
     * Any previous job is cancelled first, so only one poller runs. With a 100 ms delay, current
     * time is requested every tick while playing, and player state on loops 4, 9, 14 and so on,
     * about every 500 ms.
     */
    private fun setCurrentTimeJob() {
        currentMillisJob?.cancel()
        currentMillisJob = lifecycleScope?.launch {
            // Bounded only by Int.MAX_VALUE ticks; the loop really ends when the job is cancelled
            // at its next delay or when the lifecycle scope is cancelled.
            repeat(Int.MAX_VALUE) { loop ->
                delay(100)
                if (_isPlaying) {
                    getCurrentTime()
                }
                // poll the player state on every fifth tick
                if (loop % 5 == 5 - 1) {
                    getVideoState()
                }
            }
        }
    }

    private fun cancelCurrentTimeJob() {
        currentMillisJob?.cancel()
        currentMillisJob = null
    }

    /**
     * True while the poster fade-out runs, so the state poll does not hide the poster abruptly in
     * the middle of the fade.
     */
    internal var _isFadeoutAnimation: Boolean = false

    private fun setupWebView() {
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = IxmeRioWebViewClient()
        // The old binding is removed first so that setting up again does not leave a stale one;
        // the name must match the one the page script calls.
        webView.removeJavascriptInterface("IxmeRioBridgeInterface")
        webView.addJavascriptInterface(bridgeInterface, "IxmeRioBridgeInterface")

        (context as? LifecycleOwner)?.let { lifecycleOwner ->
            bridgeInterface.receivedYoutubeShortsData.observe(lifecycleOwner) { event ->
                when (event.name) {
                    // The duration is requested on ready, and its value arrives later as a
                    // GET_DURATION event.
                    IxmeRioShortformYoutubeEvent.SDK_YTP_ON_PLAYER_READY -> {
                        _isInit = true
                        getDuration()
                        onInitializeListener?.onInitialize()

                    }

                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_PLAYER_STATE -> {
                        // The code reads numbers as Double and returns early when playerState is
                        // missing. A present but unknown code still parses to null and counts as
                        // not playing.
                        val state = State.parse((event.values?.get("playerState") as? Double)?.toInt() ?: return@observe)
                        // The playing listener fires only on a transition between playing and not
                        // playing, not on every poll.
                        if (_isPlaying != (state == State.PLAYING)) onPlayingListener?.onPlayed(state == State.PLAYING)
                        _isPlaying = state == State.PLAYING
                        // This is a fallback for a missed fade: the poster is hidden only when no
                        // fade runs, the poster is still showing and playback has passed its first
                        // 500 ms.
                        if (state == State.PLAYING && !_isFadeoutAnimation && poster.visibility == View.VISIBLE && canCheckEnded) {
                            poster.visibility = View.INVISIBLE
                        }
                    }

                    IxmeRioShortformYoutubeEvent.SDK_YTP_ON_PLAYER_STATE_CHANGE -> {
                        val state = State.parse((event.values?.get("data") as? Double)?.toInt() ?: return@observe)
                         if (_isPlaying != (state == State.PLAYING)) onPlayingListener?.onPlayed(state == State.PLAYING)
                         _isPlaying = state == State.PLAYING
                         // Entering PLAYING restarts polling and fades the poster out, unless the
                         // poster is already hidden.
                         if (state == State.PLAYING) {
                             setCurrentTimeJob()
                             if (poster.visibility != View.VISIBLE) return@observe
                             poster.clearAnimation()
                             _isFadeoutAnimation = true
                             val animation = AnimationUtils.loadAnimation(context, cloud.ixmerio.sdk.common.R.anim.ixmerio_fade_out)
                             animation.setAnimationListener(object: Animation.AnimationListener{
                                 override fun onAnimationStart(animation: Animation?) {

                                 }

                                 override fun onAnimationEnd(animation: Animation?) {
                                     // The poster is hidden through lifecycleScope. When the
                                     // context is not a LifecycleOwner this launch does not run,
                                     // and the poster keeps its visibility.
                                     lifecycleScope?.launch{
                                         poster.visibility = View.INVISIBLE
                                         _isFadeoutAnimation = false
                                     }
                                 }

                                 override fun onAnimationRepeat(animation: Animation?) {

                                 }
                             })
                             poster.startAnimation(animation)
                         } else if (state == State.PAUSE || state == State.BUFFERING) {
                             // near the end of the video, before the end check is armed, show the poster again
                             if (_duration - _currentTime < 1000L && !canCheckEnded) {
                                 cancelCurrentTimeJob()
                                 poster.clearAnimation()
                                 _isFadeoutAnimation = false
                                 poster.visibility = View.VISIBLE
                             }
                         } else {
                             // Any other state, including FINISH, NOT_INITIALIZE, SIGNAL and
                             // unknown codes, stops polling and shows the poster.
                             cancelCurrentTimeJob()
                             poster.clearAnimation()
                             _isFadeoutAnimation = false
                             poster.visibility = View.VISIBLE
                         }
                    }

                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_IS_MUTED -> {
                        // Ignored when isMuted is missing or is not a Boolean, so the local flag
                        // keeps its value.
                        _isMuted = (event.values?.get("isMuted") as? Boolean) ?: return@observe
                    }

                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_CURRENT_TIME -> {
                        // The page reports seconds; for example 12.345 becomes 12345 ms. When the
                        // value is missing, nothing below runs.
                        _currentTime =
                            ((event.values?.get("currentTime") as? Double)?.times(1000))?.toLong()
                                ?: return@observe

                        // The poster returns for the last second whether or not the end check is
                        // armed. This also holds while _duration is still 0, because the gap is
                        // then negative.
                        if (_duration - _currentTime < 1000L) {
                            poster.clearAnimation()
                            poster.visibility = View.VISIBLE
                        }
                        // With duration 30000 and current time 29200, the gap of 800 fires onEnded
                        // once if armed. A later reading such as 300 ms re-arms it, and duration 0
                        // never counts as ended.
                        if (_duration > 0 && _duration - _currentTime < 1000L && canCheckEnded) {
                            canCheckEnded = false
                            onEndedListener?.onEnded()
                        } else if(_duration > 0 && _currentTime > 0 && _currentTime < 500L) {
                            canCheckEnded = true
                        }
                    }

                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_DURATION -> {

                        _duration =
                            ((event.values?.get("duration") as? Double)?.times(1000))?.toLong() ?: return@observe
                        onDurationListener?.onDuration(_duration)
                    }
                    IxmeRioShortformYoutubeEvent.SDK_YTP_ON_ERROR -> {
                        // Errors without a numeric data field are dropped, and no listener is
                        // called.
                        val errorCode = (event.values?.get("data") as? Double)?.toInt() ?: return@observe
                        onErrorListener?.onError(PlayerException(errorCode))
                    }
                    else -> {

                    }
                }
            }
        }
    }

    init {
        // The bridge and the LiveData observer are set up before the lifecycle observer is added.
        setupWebView()
        (context as? LifecycleOwner)?.lifecycle?.let { lifecycle ->
            lifecycle.addObserver(LifecycleEventObserver { source, event ->
                when (event) {
                    // Each start shows the poster, clears any running fade and restarts polling;
                    // the next PLAYING event fades the poster out again.
                    Lifecycle.Event.ON_START -> {
                        poster.clearAnimation()
                        _isFadeoutAnimation = false
                        poster.visibility = View.VISIBLE
                        setCurrentTimeJob()
                    }

                    // On stop, polling ends and the poster is shown, so no fade is left
                    // half-finished in the background.
                    Lifecycle.Event.ON_STOP -> {
                        cancelCurrentTimeJob()
                        poster.clearAnimation()
                        _isFadeoutAnimation = false
                        poster.visibility = View.VISIBLE

                    }

                    else -> {

                    }
                }
            }.also { lifecycleObserver = it })
        }
    }

    /**
     * Asks for the current time once; the reply goes through the GET_CURRENT_TIME handler and may
     * arm the end check or fire onEnded.
     */
    fun initData() {
        getCurrentTime()
    }

    /**
     * Skipped when the WebView has no parent; in that case nothing is loaded.
     */
    fun loadUrl(url: String) {
        if (webView.parent != null) {
            webView.loadUrl(url)
        }
    }

    fun clearView() {
        if (webView.parent != null) {
            webView.loadUrl("about:blank")
        }
    }


    /**
     * JavaScript interface methods run on a WebView background thread, so setSafety posts every
     * value to the WebView's thread before it is set on the LiveData.
     */
    class BridgeInterface(private val webView: WebView) {
        val receivedYoutubeShortsData: MutableLiveData<IxmeRioShortformYoutubeEventData> =
            MutableLiveData()

        private fun <T> MutableLiveData<T>.setSafety(data: T) {
            webView.post { this.value = data }
        }

        @JavascriptInterface
        fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, payload: String?) {
            try {
                GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformEventData>(
                        ixmerioEvent,
                        object : TypeToken<IxmeRioShortformEventData>() {}.type
                    )
            } catch (e: Exception) {
                null
            }?.let {
                if (it.name == IxmeRioShortformEvent.SDK_YOUTUBE_PLAYER_SUPPORT) {
                    if (payload != null) {
                        val data = try {
                            GsonBuilder().serializeNulls().create()
                                .fromJson<IxmeRioShortformYoutubeEventData>(
                                    payload,
                                    object :
                                        TypeToken<IxmeRioShortformYoutubeEventData>() {}.type
                                )
                        } catch (e: Exception) {
                            null
                        }

                        if (data != null) {
                            receivedYoutubeShortsData.setSafety(data)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning true takes every touch from the WebView and the poster, so the page player never
     * receives taps; touches go to this layout's own onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }
}
