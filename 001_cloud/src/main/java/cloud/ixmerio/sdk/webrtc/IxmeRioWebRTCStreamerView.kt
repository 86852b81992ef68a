/*
 * A ConstraintLayout that inflates a layout holding a texture renderer and builds an EGL context,
 * a back-facing camera capturer and media constraints, all handed to a socket client that drives
 * the stream. Public calls such as playVideo, stopVideo and releaseVideo work through that socket
 * client, and an AtomicBoolean makes each start and stop run once per transition. When the context
 * is a LifecycleOwner, the view observes its lifecycle. Resume restarts streaming through the view
 * model, pause disposes the socket, and destroy releases everything. Camera queries read through
 * the capturer's session, and the view model and listener setters forward to the socket client.
 */
package cloud.ixmerio.sdk.webrtc

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.provider.Settings
import android.util.AttributeSet
import android.util.Range
import android.view.View
import androidx.annotation.FloatRange
import androidx.annotation.RequiresPermission
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.RendererCommon
import org.webrtc.IxmeRioCameraCapturer

class IxmeRioWebRTCStreamerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr){
    /**
     * Forced on first access from init through surfaceViewRenderer; with this as root, inflate
     * attaches the layout here and returns this view.
     */
    private val view: View by lazy { inflate(context, R.layout.view_webrtc_streamer_ixmerio, this) }

    internal val surfaceViewRenderer: IxmeRioTextureViewRenderer by lazy { view.findViewById(R.id.surfaceViewRenderer) }
    /**
     * The config is recordable, with no pixel-buffer support, no alpha channel and GLES 3; the
     * same EGL context goes to the renderer in init and to the socket client.
     */
    internal val eglBase: EglBase by lazy { EglBase.create(null, EglBase.configBuilder().setIsRecordable(true).setSupportsPixelBuffer(false).setHasAlphaChannel(false).setOpenGlesVersion(3).createConfigAttributes()) }
    /**
     * Null when Camera2 is unsupported or no back-facing device exists; the camera methods below
     * then return null, an empty list or their defaults.
     */
    internal val cameraVideoCapturer: IxmeRioCameraCapturer? by lazy { createVideoCapture(context) }
    internal val mediaConstraints: MediaConstraints by lazy { createAudioConstraints() }
    /**
     * Null when the hosting context is not a LifecycleOwner; then no observer is registered and
     * camera events are never posted, because they launch in its scope.
     */
    internal val lifecycleOwner get() = context as? LifecycleOwner

    /**
     * Forwarded to the socket client before storing, so the client sees every assignment, null
     * included.
     */
    var viewModel: IxmeRioWebRTCStreamerViewModel? = null
        set(value) {
            webSocketClient.setViewModel(value)
            field = value
        }

    var onCaptureListener: OnCaptureListener? = null
        set(value) {
            webSocketClient.setOnCaptureListener(value)
            field = value
        }
    var onStreamListener: OnStreamListener? = null
        set(value) {
            webSocketClient.setOnStreamListener(value)
            field = value
        }

    /**
     * Constructed in init, so the renderer, EGL base, capturer and constraints lazies are all
     * forced during construction.
     */
    private val webSocketClient: IxmeRioWebRTCStreamerSocket by lazy { IxmeRioWebRTCStreamerSocket(context, lifecycleOwner, surfaceViewRenderer, eglBase, cameraVideoCapturer, mediaConstraints) }
    /**
     * ON_PAUSE and ON_DESTROY both dispose the socket; only destroy also releases the renderer.
     */
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> resumeVideoForLifecycle()
            Lifecycle.Event.ON_PAUSE -> stopVideoForLifecycle()
            Lifecycle.Event.ON_DESTROY -> releaseVideo()
            else -> { /* not handled */ }
        }
    }

    /**
     * Set on the first rendered frame and cleared by releaseVideo.
     */
    private var _isInitPlayer = false
    /**
     * True while a play session is active; e.g. two playVideo calls in a row start the socket
     * once, because the second getAndSet returns true.
     */
    private val isPlayLock = AtomicBoolean(false)
    private var isEnableAudio=false

    init {
        lifecycleOwner?.lifecycle?.addObserver(observer)
        // Must run before webSocketClient is built in the next steps, so the renderer is
        // initialised with the EGL context first.
        surfaceViewRenderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {
                _isInitPlayer = true
            }

            override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                // Runs on every resolution change, so FPS reduction stays off after each size
                // switch.
                surfaceViewRenderer.eglRenderer.disableFpsReduction()
            }
        })
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        // A first init at construction; playVideo and the resume path call init again before each
        // start.
        webSocketClient.init()
        // Copies the renderer's audio flag at construction; isEnableAudio() reads the renderer,
        // not this copy.
        isEnableAudio=surfaceViewRenderer.isEnabledAudio
    }

    /**
     * Needs a known URL and an active streaming state; pause clears the lock, so the next resume
     * proceeds, while a second resume without a pause returns at the getAndSet.
     */
    private fun resumeVideoForLifecycle() {
        if (!webSocketClient.hasCurrentUrl()) return
        if(!webSocketClient.isStreaming() || isPlayLock.getAndSet(true)) return
        if(webSocketClient.isStreaming())
        {
            webSocketClient.init()
            // Requests a stream with the device's ANDROID_ID; the response's streamUrl starts the
            // socket and then streaming.
            viewModel?.ready(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                { response ->
                    webSocketClient.start(response.streamUrl)
                    webSocketClient.startStreaming()
                })
        }
    }

    /**
     * Acts only while a session is active; unlike stopVideo it does not call cancelRetry or
     * cancelStreaming.
     */
    private fun stopVideoForLifecycle() {
        if(!isPlayLock.getAndSet(false)) return
        viewModel?.readyCancel()
        webSocketClient.dispose()
    }

    /**
     * Read when each event is dispatched, so a handler assigned after the capturer exists still
     * receives events.
     */
    var cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler? = null

    /**
     * Returns a capturer for the first back-facing name in enumeration order, or null.
     */
    private fun createVideoCapture(context: Context): IxmeRioCameraCapturer? {
        if (Camera2Enumerator.isSupported(context)) {
            val enumerator: CameraEnumerator = Camera2Enumerator(context)
            val deviceNames = enumerator.getDeviceNames()
            for (name in deviceNames) {
                if (enumerator.isBackFacing(name)) {
                    // Each capturer callback is reposted to the main thread in the host's
                    // lifecycleScope before reaching cameraEventsHandler.
                    return IxmeRioCameraCapturer(context, name, object : CameraVideoCapturer.CameraEventsHandler{
                        override fun onCameraError(errorDescription: String?) {
                            lifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                                cameraEventsHandler?.onCameraError(errorDescription)
                            }
                        }
                        override fun onCameraDisconnected() {
                            lifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                                cameraEventsHandler?.onCameraDisconnected()
                            }
                        }
                        override fun onCameraFreezed(errorDescription: String?) {
                            lifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                                cameraEventsHandler?.onCameraFreezed(errorDescription)
                            }
                        }
                        override fun onCameraOpening(name: String?) {
                            lifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                                cameraEventsHandler?.onCameraOpening(name)
                            }
                        }
                        override fun onFirstFrameAvailable() {
                            lifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                                cameraEventsHandler?.onFirstFrameAvailable()
                            }
                        }
                        override fun onCameraClosed() {
                            lifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                                cameraEventsHandler?.onCameraClosed()
                            }
                        }

                    })

                }
            }
        }
        return null
    }

    /**
     * Mandatory constraints turn on automatic gain control and offer to receive both audio and
     * video.
     */
    private fun createAudioConstraints(): MediaConstraints {
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        return mediaConstraints
    }

    fun getCameraManager(): CameraManager? = cameraVideoCapturer?.cameraManager

    /**
     * One entry per camera id of the capturer's CameraManager; empty without a capturer; focal
     * lengths are copied and left empty when the characteristic is absent.
     */
    fun getCameraDataList():List<IxmeRioWebRTCCameraData> {
        val cameraDataList = arrayListOf<IxmeRioWebRTCCameraData>()
        getCameraManager()?.let { cameraManager->
            cameraManager.cameraIdList.forEach { cameraId->
                cameraManager.getCameraCharacteristics(cameraId).let { characteristics ->
                    // cameras without a known lens facing or zoom range are skipped
                    cameraDataList.add(IxmeRioWebRTCCameraData(
                        cameraId,
                        cameraVideoCapturer?.cameraSession?.getLensFacing(characteristics)?:return@forEach,
                        cameraVideoCapturer?.cameraSession?.getZoomRange(characteristics) ?:return@forEach,
                        ArrayList<Float>().apply {
                            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.forEach { add(it) }
                        }
                    )
                    )
                }
            }
        }
        return cameraDataList
    }

    fun getCameraId() = cameraVideoCapturer?.cameraSession?.cameraId

    /**
     * Returns 1 when there is no session; applyScreenEffect mirrors the renderer only for facing
     * 0.
     */
    fun getFacing() = cameraVideoCapturer?.cameraSession?.facing ?: 1

    fun applyScreenEffect() {
        with(surfaceViewRenderer) {
            when(getFacing()) {
                0 -> setMirror(true)
                else -> setMirror(false)
            }
        }
    }

    fun getStatsLiveData(): LiveData<IxmeRioWebRTCStatusData> = webSocketClient.getStatsLiveData()

    fun isInit() = webSocketClient.isInit()
    fun isInitPlayer() = _isInitPlayer

    /**
     * Reads the socket's current counter; resetRetryCount cancels any pending retry before zeroing
     * it.
     */
    fun getRetryCount() = webSocketClient.getRetryCount().get()
    fun resetRetryCount(){
        webSocketClient.cancelRetry()
        webSocketClient.getRetryCount().set(0)
    }
    fun getRetryLiveData(): LiveData<Int> = webSocketClient.getRetryLiveData()

    fun initVolume() {
        surfaceViewRenderer.initVolume(false)
    }
    /**
     * Ignored while a session is active, so stopVideo must run before playing another URL.
     */
    fun playVideo(url: String) {
        if(isPlayLock.getAndSet(true)) return
        webSocketClient.init()
        webSocketClient.start(url)
        webSocketClient.startStreaming()
    }
    /**
     * After dispose the socket is initialised again, so a later playVideo finds it ready;
     * cancelStreaming runs last, which the pause path never calls.
     */
    fun stopVideo(isUserCanceled: Boolean) {
        if(!isPlayLock.getAndSet(false))return
        viewModel?.readyCancel()
        webSocketClient.cancelRetry()
        webSocketClient.dispose(isUserCanceled)
        webSocketClient.init()
        webSocketClient.cancelStreaming()
    }
    /**
     * Runs whatever isPlayLock holds and leaves it unchanged; only stopVideo, pause and detach
     * clear it.
     */
    fun releaseVideo() {
        viewModel?.readyCancel()
        webSocketClient.cancelRetry()
        webSocketClient.dispose()
        surfaceViewRenderer.release()
        webSocketClient.cancelStreaming()
        _isInitPlayer = false
    }
    fun retryVideo() {
        webSocketClient.retryTask()
    }
    fun setResizeMode(resizeMode: IxmeRioResizeMode) {
        if(resizeMode == IxmeRioResizeMode.FIT) surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        else surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    }
    /**
     * The range annotation is a lint check only, and the value goes to the renderer unchanged.
     */
    fun setVolume(@FloatRange(from = 0.0, to = 1.0) volume: Float) {
        surfaceViewRenderer.volume = volume
    }

    fun enabledAudioTrack(isEnabled: Boolean) {
        surfaceViewRenderer.enabledAudioTrack(isEnabled)
    }

    fun isEnableAudio() = surfaceViewRenderer.isEnabledAudio
    /**
     * Updates the renderer and the local copy together.
     */
    fun setEnableAudio(value: Boolean) {
        surfaceViewRenderer.isEnabledAudio = value
        isEnableAudio=value
    }

    /**
     * Callers must hold the CAMERA permission.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    fun reopenCamera(cameraId: String){
        cameraVideoCapturer?.cameraSession?.reopenCamera(cameraId)
    }

    fun getCameraThreadHandler(): Handler? {
        return cameraVideoCapturer?.cameraThreadHandler
    }

    /**
     * Records the last requested zoom and is never read back from the session; it starts at 1 and
     * updates even without a capturer.
     */
    private var _currentZoom = 1f
    fun getCurrentZoom() = _currentZoom
    fun setZoom(zoom: Float) {
        _currentZoom = zoom
        cameraVideoCapturer?.cameraSession?.setZoom(zoom)
    }

    fun getZoomRange(): Range<Float>? = cameraVideoCapturer?.cameraSession?.getZoomRange()

    /**
     * Clears the lock and disposes the socket, but keeps the renderer and EGL context, so after
     * reattaching playing again needs playVideo.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isPlayLock.set(false)
        webSocketClient.dispose()
    }
}
