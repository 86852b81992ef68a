/*
 * A ConstraintLayout that hosts a WebRTC video renderer and drives playback through a socket
 * client, which is built lazily from the host's lifecycle owner, the renderer and a shared EGL
 * context. An AtomicBoolean gates play, resume, stop and release, so each start or stop transition
 * runs only when the playing state actually changes. The host lifecycle also drives the view:
 * volume handling is registered on create, video resumes on start when activated, it stops on
 * stop, and resources are freed on destroy. Renderer callbacks are posted to the view thread,
 * where the first frame turns the background black, reapplies the resize mode and notifies the
 * client's listener. Most status queries and LiveData come straight from the socket client.
 */
package cloud.ixmerio.sdk.webrtc

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import androidx.annotation.FloatRange
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.network.response.IxmeRioPlayingConfig
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.RendererCommon

class IxmeRioWebRTCPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val view: View by lazy {
        // Inflating with this view as root attaches the layout and returns this view, so later
        // lookups search the whole attached hierarchy.
        inflate(context, R.layout.view_webrtc_player_ixmerio, this)
    }

    private val parentView: View by lazy {
        view.findViewById(R.id.surfaceViewRendererParent)
    }

    internal val surfaceViewRenderer: IxmeRioTextureViewRenderer by lazy {
        view.findViewById(R.id.surfaceViewRenderer)
    }

    internal val eglBase by lazy { EglBase.create() }

    /**
     * Built on first use and passed lifecycleOwner, which is null when the context is not a
     * LifecycleOwner.
     */
    private val webSocketClient: IxmeRioWebRTCPlayerSocket by lazy {
        IxmeRioWebRTCPlayerSocket(
            context,
            lifecycleOwner,
            surfaceViewRenderer,
            eglBase
        )
    }

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                register()
            }
            Lifecycle.Event.ON_DESTROY -> {
                // On destroy the renderer is released first, then volume handling is undone, and
                // the socket client is released last.
                surfaceViewRenderer.release()
                unregister()
                webSocketClient.release()
            }
            Lifecycle.Event.ON_START -> {
                // Resumes only when activated; resumeVideo itself returns early when the client
                // has no current URL.
                if(activateLock) resumeVideo()
            }
            Lifecycle.Event.ON_STOP -> {
                stopVideo()
            }
            else -> {}
        }
    }

    /**
     * Becomes true on the first rendered frame and is cleared again only by releaseVideo.
     */
    private var _isInitPlayer = false

    // The listener is wrapped so its callbacks run on the view's thread, after the resize mode is applied
    var onRendererEvents: RendererCommon.RendererEvents? = null
        set(value) {
            // Assigning null still stores a wrapper whose forwarded calls do nothing, so after the
            // first assignment this property is never null.
            field = object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() {
                    setResizeMode()
                    post {
                        value?.onFirstFrameRendered()
                    }
                }

                override fun onFrameResolutionChanged(
                    videoWidth: Int,
                    videoHeight: Int,
                    rotation: Int
                ) {
                    post {
                        value?.onFrameResolutionChanged(
                            videoWidth,
                            videoHeight,
                            rotation
                        )
                    }
                }
            }
        }

    var onPlayerStateListener: OnPlayerStateListener? = null

    /**
     * Holds true while playing; getAndSet lets each transition check the previous state and set
     * the new one in a single atomic step.
     */
    private val isPlayLock = AtomicBoolean(false)

    private var resizeMode: IxmeRioResizeMode? = null

    /**
     * Backed by the socket client, so reading or writing it forces that client to be created.
     */
    private var activateLock: Boolean
        get() = webSocketClient.activateLock
        set(value) {
            webSocketClient.activateLock = value
        }

    private var isMuted = false

    private var volumeObserver: IxmeRioVolumeObserver? = null

    private var currentVolumeControl: Int? = null

    internal val lifecycleOwner
        get() = (context as? LifecycleOwner)

    init {

        // A LifecycleRegistry replays the events up to its current state to a newly added
        // observer, so register runs at once if the host is already created.
        lifecycleOwner?.lifecycle?.addObserver(observer)

        parentView.setBackgroundColor(Color.TRANSPARENT)
        surfaceViewRenderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {
                post {
                    // The state change happens on the view thread, while retryResolution below
                    // runs directly on the renderer's callback thread.
                    _isInitPlayer = true
                    parentView.setBackgroundColor(Color.BLACK)
                    setResizeMode(resizeMode)
                    onRendererEvents?.onFirstFrameRendered()
                }
                webSocketClient.retryResolution()
            }

            override fun onFrameResolutionChanged(
                videoWidth: Int,
                videoHeight: Int,
                rotation: Int
            ) {
                post {
                    onRendererEvents?.onFrameResolutionChanged(
                        videoWidth,
                        videoHeight,
                        rotation
                    )
                }
            }
        })
    }

    // Routes the hardware volume keys to the media stream and follows system volume changes
    private fun register() {
        // The previous stream is saved so that unregister can restore it.
        currentVolumeControl = (context as? Activity)?.volumeControlStream
        (context as? Activity)?.volumeControlStream = AudioManager.STREAM_MUSIC
        IxmeRioVolumeObserver(
            context,
            {
                // Both callbacks reset the volume to 1, and setVolume turns that into 0 while
                // muted.
                setVolume(1f)
            },
            {
                setVolume(1f)
            }
        )
            .also { observer ->
                context.contentResolver.registerContentObserver(
                    Settings.System.CONTENT_URI,
                    true,
                    observer
                )
                volumeObserver = observer
            }
    }

    private fun unregister() {
        volumeObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        currentVolumeControl?.let { stream ->
            (context as? Activity)?.volumeControlStream = stream
        }
    }

    val statsLiveData: LiveData<IxmeRioWebRTCStatusData>
        get() = webSocketClient.statsLiveData

    val isInitPlayer
        get() = _isInitPlayer

    val isPlaying
        get() = isPlayLock.get()

    val retryLiveData: LiveData<Int>
        get() = webSocketClient.retryLiveData

    val errorLiveData: LiveData<Int>
        get() = webSocketClient.errorLiveData

    val iceCandidateLiveData: LiveData<Boolean>
        get() = webSocketClient.iceCandidateLiveData

    val isInit: Boolean
        get() = webSocketClient.isInit

    fun initVolume(
        isMuted: Boolean = false
    ) {
        surfaceViewRenderer.initVolume(
            isMuted
        )
    }

    fun setActivated() {
        activateLock = true
    }

    fun setDeactivated() {
        activateLock = false
    }

    fun getCurrentUrl() = webSocketClient.currentUrl

    fun playVideo(url: String) {
        // getAndSet returns the old value, so calling playVideo("a") and then playVideo("b") while
        // playing returns early and never starts "b".
        val prevState = isPlayLock.getAndSet(true)
        if (prevState) return

        webSocketClient.init()
        webSocketClient.start(url)

        onPlayerStateListener?.onStart()
    }

    fun resumeVideo() {
        // The URL is checked before the flag is touched, so a failed resume leaves the view marked
        // as not playing.
        if (webSocketClient.hasCurrentUrl().not()) return
        val prevState = isPlayLock.getAndSet(true)
        if (prevState) return

        webSocketClient.init()
        webSocketClient.start()
        onPlayerStateListener?.onStart()
    }

    fun stopVideo() {
        val prevState = isPlayLock.getAndSet(false)
        if (prevState.not()) return

        // Dispose keeps the client available for resumeVideo, whereas releaseVideo calls release
        // and also resets the first-frame flag.
        webSocketClient.cancelRetry()
        webSocketClient.dispose()
        onPlayerStateListener?.onStop()
    }

    fun releaseVideo() {
        val prevState = isPlayLock.getAndSet(false)
        if (prevState.not()) return

        webSocketClient.cancelRetry()
        webSocketClient.release()
        onPlayerStateListener?.onStop()

        _isInitPlayer = false
    }

    fun changeCurrentUrl(url: String) {
        webSocketClient.changeCurrentUrl(url)
    }

    fun changeResolution(resolution: String) {
        webSocketClient.changeResolution(resolution)
    }

    /**
     * The default argument reuses the stored mode, which lets the renderer wrapper reapply it;
     * when no mode has been stored, the call does nothing.
     */
    fun setResizeMode(mode: IxmeRioResizeMode? = resizeMode) {
        if (mode == null) return
        this.resizeMode = mode

        // Every mode other than FIT maps to aspect fill.
        if (mode == IxmeRioResizeMode.FIT) {
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        } else {
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }

    fun mute(isMuted: Boolean) {
        // Only records the flag; it takes effect on the next setVolume call.
        this.isMuted = isMuted
    }

    fun setVolume(
        @FloatRange(
            from = 0.0,
            to = 1.0
        ) volume: Float
    ) {
        // For example, setVolume(0.7f) gives 0.7 when unmuted and 0 when muted.
        surfaceViewRenderer.volume = (
            if (isMuted) 0f else volume
        )
    }

    fun setRTCConfig(config: IxmeRioPlayingConfig?) {
        webSocketClient.playingConfig = config
    }

    fun startStats() {
        webSocketClient.startStats()
    }

    fun cancelStats() {
        webSocketClient.cancelStats()
    }

    fun cancelRetry() {
        webSocketClient.cancelRetry()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases the client and clears the flag directly, so onStop is not delivered to the
        // listener on detach.
        webSocketClient.release()
        isPlayLock.set(false)
    }
}
