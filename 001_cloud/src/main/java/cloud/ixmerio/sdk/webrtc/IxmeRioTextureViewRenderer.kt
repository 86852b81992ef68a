/*
 * Acts as a WebRTC video sink drawn on a TextureView: each incoming frame, with any extra view
 * rotation added, goes to a TextureEglRenderer, which is also the view's SurfaceTextureListener.
 * The renderer reports frame size back through internal events, and onMeasure sizes the view from
 * those rotated dimensions. The view also owns an audio track whose enabled flag and gain it
 * manages. The volume setter reads Android stream levels, can raise the voice-call, Bluetooth SCO
 * and media streams to three quarters of their maximum the first time it runs, then scales the
 * track gain. Setting state to CONNECTED starts a coroutine that repeatedly toggles the track.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.util.AttributeSet
import android.view.TextureView
import androidx.annotation.FloatRange
import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.OnIxmeRioFpsListener
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.IxmeRioEglRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

@Keep
class IxmeRioTextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), VideoSink {
    companion object {
        /**
         * Multiplies the max/current voice-call ratio when the voice-call stream is already at or
         * above three quarters of its maximum.
         */
        private const val CONST_VOLUME_THRESHOLD = 0.9
        /**
         * Lives in the companion object, so it is shared by every instance: once any view has run
         * the volume setter, no view raises stream levels again until some view is attached to a
         * window.
         */
        private var initializedVolume = false
    }
    private var sharedContext: EglBase.Context? = null

    /**
     * Guards textureViewRotationAngle so that setRotationAngle and onFrame, which may run on
     * different threads, see one consistent angle per frame.
     */
    protected val rotationLock = Any()
    protected var textureViewRotationAngle = TextureViewRotationAngle.ANGLE_0
        private set
    /**
     * Computed during construction and used as the renderer's name prefix; it is empty when the
     * view has no resource id.
     */
    private val resourceName = getResourceName()
    var rendererEvents: RendererCommon.RendererEvents? = null
        private set


    protected var rotatedFrameWidth = 0
    protected var rotatedFrameHeight = 0


    private val internalRendererEvents = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            rendererEvents?.onFirstFrameRendered()
            isFirstFrameRendered = true
        }

        // Swaps the sides for quarter turns, e.g. 640x480 at rotation 90 becomes 480x640; callers
        // are notified only when the rotated size actually changes.
        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            val rotatedWidth = if (rotation % 180 == 0) videoWidth else videoHeight
            val rotatedHeight = if (rotation % 180 == 0) videoHeight else videoWidth
            if (rotatedFrameWidth != rotatedWidth || rotatedFrameHeight != rotatedHeight) {
                rotatedFrameWidth = rotatedWidth
                rotatedFrameHeight = rotatedHeight
                rendererEvents?.onFrameResolutionChanged(rotatedFrameWidth, rotatedFrameHeight, rotation)
            }
        }
    }


    /**
     * Although lazy, it is created at construction because the init block registers it as the
     * surface listener.
     */
    val eglRenderer: TextureEglRenderer by lazy {
        TextureEglRenderer(resourceName, internalRendererEvents)
    }
    var isFirstFrameRendered = false
        private set
    val videoLayoutMeasure = RendererCommon.VideoLayoutMeasure()
    var isEnabledAudio = false

    var videoTrack: VideoTrack? = null
    var audioTrack: AudioTrack? = null
        set(value){
            // Re-applies the current isEnabledAudio flag so a newly assigned track starts in the
            // same enabled state.
            field = value
            enabledAudioTrack(isEnabledAudio)
        }

    private var _volume = 0f
    var volume: Float
        get(): Float{
            return _volume
        }
        set(@FloatRange(from=0.0, to = 1.0) value) {
            _volume = value
            // The value is stored even when the context is not a LifecycleOwner, but in that case
            // no stream or track gain is changed.
            if(context !is LifecycleOwner){
                return
            }
            (context as LifecycleOwner).lifecycleScope.launch(Dispatchers.Main) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return@launch
                val maxVoiceCallVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                val currentVoiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                // Integer math, e.g. max 15 gives 11; if the current level is 8, the divisor is
                // 1.2 and the first run raises the stream to 11; if the current level is 12, the
                // divisor is 15/12*0.9 = 1.125.
                val calcVoiceCallVolume = maxVoiceCallVolume*3/4
                val vol = if(calcVoiceCallVolume > currentVoiceCallVolume){
                    if(!initializedVolume){
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, calcVoiceCallVolume, AudioManager.FLAG_PLAY_SOUND)
                    }
                    1.2
                }else{
                    (maxVoiceCallVolume.toDouble()/currentVoiceCallVolume)*CONST_VOLUME_THRESHOLD
                }
                val maxBluetoothScoVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO)
                val currentBluetoothScoVolume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO)
                val calcBluetoothScoVolume = maxBluetoothScoVolume*3/4
                if(calcBluetoothScoVolume > currentBluetoothScoVolume){
                    if(!initializedVolume){
                        audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, calcBluetoothScoVolume, AudioManager.FLAG_PLAY_SOUND)
                    }
                }
                val currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // On devices whose manufacturer or brand contains one of the listed names, the
                // first run sets media to three quarters of its maximum and replaces _volume with
                // that ratio, e.g. 11/15 ≈ 0.733.
                if(!initializedVolume){
                    if(isVoiceDefaultDevice()){
                        val calced = maxMediaVolume*3/4
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, calced, AudioManager.FLAG_PLAY_SOUND)
                        _volume = (calced.toDouble()/maxMediaVolume).toFloat()
                    }
                }
                initializedVolume = true
                try{
                    // Only whether _volume is zero matters here; any nonzero value yields media
                    // level divided by the divisor, e.g. 10/15 / 1.2 ≈ 0.556. currentMediaVolume
                    // was read before any change made above, and failures from the track are
                    // ignored.
                    if(_volume == 0f){
                        audioTrack?.setVolume(_volume.toDouble())
                    }else{
                        audioTrack?.setVolume((currentMediaVolume.toDouble()/maxMediaVolume)/vol)
                    }
                }catch (_:Exception){}
            }
        }

    /**
     * Muted gives 0; otherwise the current media level ratio, e.g. 6 of 15 gives 0.4, which then
     * goes through the volume setter.
     */
    fun initVolume(isMuted: Boolean){
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager?: return
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val volume = if(isMuted) 0f else (currentVolume.toDouble()/maxVolume).toFloat()
        this.volume = volume
    }

    private var audioJob: Job? = null

    var state: PeerConnection.PeerConnectionState? = null
        set(value) {
            // Every assignment cancels the previous toggling job, so leaving CONNECTED stops it.
            audioJob?.cancel()
            if (value == PeerConnection.PeerConnectionState.CONNECTED){
                // Enables the track, waits 4.5 s, then runs 20 cycles, each about 3.02 s, that
                // briefly force the track on for 20 ms and restore isEnabledAudio, about 65 s in
                // total. No job starts if the context is not a LifecycleOwner.
                audioJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    audioTrack?.setEnabled(true)
                    delay(4500L)
                    repeat(20) {
                        delay(1500L)
                        audioTrack?.setEnabled(true)
                        delay(20L)
                        audioTrack?.setEnabled(isEnabledAudio)
                        delay(1500L)
                    }
                }
            }
            field = value
        }

    fun enabledAudioTrack(isEnabled: Boolean){
        try {
            // The flag is recorded even when no track is set, so a track assigned later picks it
            // up through the audioTrack setter. Exceptions from the track are swallowed.
            isEnabledAudio = isEnabled
            audioTrack?.setEnabled(isEnabled)
        }catch (e : Exception){
        }
    }

    init {
        setSurfaceTextureListener(eglRenderer)
        isEnabledAudio = true
    }

    fun setRotationAngle(textureViewRotationAngle: TextureViewRotationAngle){
        synchronized(rotationLock){
            this.textureViewRotationAngle = textureViewRotationAngle
        }
    }

    fun clearImage(){
        eglRenderer.clearImage()
    }


    @JvmOverloads
    fun addFrameListener(listener: IxmeRioEglRenderer.FrameListener, scale: Float = 1.0f, drawerParam: RendererCommon.GlDrawer? = null){
        eglRenderer.addFrameListener(listener, scale, drawerParam)
    }

    fun removeFrameListener(listener: IxmeRioEglRenderer.FrameListener){
        eglRenderer.removeFrameListener(listener)
    }

    @JvmOverloads
    fun takeSnapshot(scale : Float = 1.0f, drawerParam: RendererCommon.GlDrawer? = null, callback: (Bitmap?) -> (Unit)){
        // One-shot listener: the enable flag lets only the first delivered frame through, and its
        // removal and the callback are posted to the view's message queue.
        this@IxmeRioTextureViewRenderer.addFrameListener(object : IxmeRioEglRenderer.FrameListener{
            var enable = true
            override fun onFrame(frame: Bitmap?) {
                if(enable){
                    enable = false
                    this@IxmeRioTextureViewRenderer.post {
                        this@IxmeRioTextureViewRenderer.removeFrameListener(this)
                        callback(frame)
                    }
                }
            }
        }, scale, drawerParam)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Until the renderer reports a resolution, both rotated sizes are 0 and are passed as
        // such.
        val size = videoLayoutMeasure.measure(
            widthMeasureSpec, heightMeasureSpec, rotatedFrameWidth, rotatedFrameHeight

        )
        setMeasuredDimension(size.x, size.y)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Width over height of the laid-out view, e.g. 1080x1920 gives 0.5625.
        eglRenderer.setLayoutAspectRatio(((right - left).toFloat()) / (bottom - top))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resets the shared flag so the next volume assignment may raise the stream levels again.
        initializedVolume = false
        isEnabledAudio = true
    }

    fun release(){
        eglRenderer.release()
    }

    private fun isVoiceDefaultDevice(): Boolean {
        val supportedDevices = listOf("xiaomi", "redmi", "poco")
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return supportedDevices.any { manufacturer.contains(it) || brand.contains(it) }
    }


    override fun onFrame(frame: VideoFrame) {
        synchronized(rotationLock){
            // Adds the view's angle to the frame's own rotation, e.g. 90 + 180 = 270, wrapping the
            // same buffer and timestamp in a new frame.
            if(textureViewRotationAngle != TextureViewRotationAngle.ANGLE_0){
                eglRenderer.onFrame(VideoFrame(frame.buffer, frame.rotation + textureViewRotationAngle.angle.toInt(), frame.timestampNs))
            }else{
                eglRenderer.onFrame(frame)
            }
        }
    }

    @JvmOverloads
    @MainThread
    fun init(
        sharedContext: EglBase.Context? = null,
        rendererEvents: RendererCommon.RendererEvents? = null,
        configAttributes: IntArray = EglBase.CONFIG_PLAIN,
        drawer: RendererCommon.GlDrawer = GlRectDrawer(),
        usePresentationTimeStamp: Boolean = false,
    ) {
        // Stored so the internal event handler can forward first-frame and resolution callbacks to
        // it.
        this.rendererEvents = rendererEvents
        this.sharedContext = sharedContext
        eglRenderer.init(sharedContext, configAttributes, drawer, usePresentationTimeStamp)
    }

    fun setMirror(mirror: Boolean) {
        eglRenderer.setMirror(mirror)
    }

    fun setMirrorVertically(mirror: Boolean) {
        eglRenderer.setMirrorVertically(mirror)
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        setScalingType(scalingType, scalingType)
    }

    fun setScalingType(
        scalingTypeMatchOrientation: RendererCommon.ScalingType,
        scalingTypeMismatchOrientation: RendererCommon.ScalingType,
    ) {
        videoLayoutMeasure.setScalingType(
            scalingTypeMatchOrientation,
            scalingTypeMismatchOrientation
        )
        requestLayout()
    }

    fun pauseVideo(){
        eglRenderer.pauseVideo()
    }

    fun resumeVideo(){
        eglRenderer.disableFpsReduction()
    }

    fun setOnIxmeRioFpsListener(listener: OnIxmeRioFpsListener){
        // Wraps the caller's listener rather than storing it directly.
        eglRenderer.onIxmeRioFpsListener = OnIxmeRioFpsListener { listener.invoke(it) }
    }

    private fun getResourceName(): String {
        // Resource name plus ": ", or empty when lookup throws, for example when the view has no
        // id.
        return try {
            getResources().getResourceEntryName(getId()).toString() + ": "
        } catch (e: Throwable) {
            ""
        }
    }
}
