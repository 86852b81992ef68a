/*
 * Runs a live broadcast screen: a WebView page sits over a native WebRTC camera view, and most
 * fields are views, dialogs or helpers built on first use by small provider objects. onCreate sets
 * the layout, then wires the stream view, network checker, zoom, stream button, native controls
 * and view-model observers, and only then initializes the view model. The view model's LiveData
 * drives the ready flow: readyProcess starts the countdown, readyResponse sets isStreaming and
 * plays video, and readyFailed or readyRetry lead to stopping or a retry prompt. The stream
 * button, dialogs, timer callbacks and finishActivity all share isStreaming and streamLock. The
 * timer's mode follows network and camera events while streaming, and retry events at any time.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkType
import cloud.ixmerio.sdk.streamer.IxmeRioStreamer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.webrtc.CameraVideoCapturer

/**
 * Direct streaming: the camera preview under the v2 studio page, which drives the broadcast
 * through IxmeRioWebRTCDirectStreamerWebViewInterface (the app tells the page of streaming state,
 * elapsed time and stats; the page asks the app to close, show products, ...). The native
 * controller holds the stream button, zoom, camera selector, mute and product buttons. The stream
 * button runs `ready`; its countdown ends in readySuccess (streaming to the answer's WebSocket URL),
 * then the timer and the campaign start. Stopping ends the campaign and closes the studio.
 */
class IxmeRioWebRTCDirectStreamerActivity : AppCompatActivity(), IxmeRioWebRTCDirectStreamerWebViewInterfaceListener {

    /**
     * Builds the launching Intent; the campaign key, even when null, is put as-is under
     * "extra_campaign_key".
     */
    companion object {
        @JvmStatic
        fun intent(context: Context, campaignKey: String?): Intent =
            Intent(context, IxmeRioWebRTCDirectStreamerActivity::class.java).putExtra("extra_campaign_key", campaignKey)
    }

    /**
     * Each field is resolved once, on first access, by its provider. The view providers look views
     * up by id in this activity, so none of these may be touched before setContentView runs.
     */
    internal val campaignKey: String? by lazy(CampaignKeyProvider(this))
    internal val deviceId: String by lazy(DeviceIdProvider(this))
    internal val sharedPreferences by lazy(SharedPreferencesLazy(this))
    internal val viewModel by lazy(ViewModelLazy(this))
    internal val timer by lazy(TimerLazy(this))
    internal val audioManager by lazy(AudioManagerProvider(this))
    internal val directStreamerWebRTCView by lazy(DirectStreamerWebRtcViewProvider(this))
    internal val directWebView by lazy(DirectWebViewProvider(this))
    internal val directCameraSelectorView by lazy(DirectCameraSelectorViewProvider(this))
    internal val directStreamActionParent by lazy(DirectStreamActionParentProvider(this))
    /**
     * requireNotNull throws IllegalStateException on first access if the provider returns null,
     * rather than keeping a nullable view.
     */
    internal val directStreamAction: View by lazy { requireNotNull(DirectStreamActionProvider(this)()) }
    internal val directZoomMinusButton by lazy(DirectZoomMinusButtonProvider(this))
    internal val directZoomPlusButton by lazy(DirectZoomPlusButtonProvider(this))
    internal val directZoomSlider by lazy(DirectZoomSliderProvider(this))
    internal val resetZoomButton by lazy(ResetZoomButtonLazy(this))
    internal val changeCameraModeButton by lazy(ChangeCameraModeButtonProvider(this))
    internal val audioLevelMeter by lazy(AudioLevelMeterProvider(this))
    internal val muteButton by lazy(IxmeRioWebRTCDirectStreamerActivityMuteButtonLookup(this))
    internal val nativeControllerContainer by lazy(IxmeRioWebRTCDirectStreamerActivityNativeControllerContainerLookup(this))
    internal val productButton by lazy(ProductButtonLookup(this))
    internal val productCount by lazy(ProductCountLazy(this))
    internal val progressStreamer by lazy(ProgressStreamerLazy(this))
    internal val readyAlertDialog by lazy(ReadyAlertDialogLazy(this))
    internal val stopStreamAlertDialog by lazy(StopStreamAlertDialogLazy(this))
    internal val closeAlertDialog by lazy(CloseAlertDialogFactory(this))
    /**
     * A single instance serves as the JavaScript bridge, the back-press target and the channel for
     * every page notification the activity sends.
     */
    internal val appInterface by lazy { IxmeRioWebRTCDirectStreamerWebViewInterface(directWebView, this) }

    /** Set while a start or stop is in progress, so the button acts once. */
    internal val streamLock = AtomicBoolean(false)
    /**
     * Set true when readyResponseLiveData fires. It decides whether stats are sent, whether camera
     * and network events change the timer mode, whether close asks first, and whether
     * finishActivity ends the stream.
     */
    internal var isStreaming = false
    /** Stats samples of the current capture; cleared when it stops. */
    internal val samplingStats = arrayListOf<IxmeRioWebRTCStatusData>()

    /**
     * setContentView must come first because the lazy view lookups below depend on the inflated
     * layout. All observers are registered before viewModel.init and setUserDevice run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webrtc_direct_streamer_ixmerio)
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch { initWebViewOnCreate() }
        initStreamView()
        initNetworkChecker()
        initZoomComponent()
        initRecordingButton()
        initNativeController()
        observeLiveData()
        // The system back key does not finish the activity. It is reported to the page through
        // appInterface, and the callback is removed with this lifecycle.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                appInterface.onClickSystemBackButton()
            }
        })
        viewModel.init()
        // Reports the app version name, device id, default-locale language and country, network
        // type and operator name.
        viewModel.setUserDevice(
            getPackageInfo().versionName, deviceId, Locale.getDefault().language, Locale.getDefault().country,
            network(), networkOperatorName()
        )
        // The loop runs in lifecycleScope and ends when the activity is destroyed.
        lifecycleScope.launch { runSpeakerModeLoop() }
    }

    /**
     * The JavaScript interface is registered before loadUrl because Android exposes an added
     * interface only to pages loaded after the call. The page can then reach IxmeRioAppInterface
     * from its first load.
     */
    internal suspend fun initWebView() {
        directWebView.webViewClient = IxmeRioWebRTCDirectStreamerActivityWebViewClient(this)
        directWebView.addJavascriptInterface(appInterface, "IxmeRioAppInterface")
        directWebView.loadUrl(IxmeRioWebRTCStreamer.playUrlV2(this, AccessKeyProvider(), campaignKey))
    }

    private fun initStreamView() {
        directStreamerWebRTCView.viewModel = viewModel
        directStreamerWebRTCView.cameraEventsHandler = IxmeRioWebRTCDirectStreamerActivityCameraEventsHandler(this)
        directStreamerWebRTCView.onCaptureListener = IxmeRioWebRTCDirectStreamerActivityCaptureListener(this)
        directStreamerWebRTCView.onStreamListener = IxmeRioWebRTCDirectStreamerActivityStreamListener(this)
        // Each stats sample is kept. While streaming, each sample also launches its own coroutine,
        // which may wait for the configured interval before sending.
        directStreamerWebRTCView.getStatsLiveData().observe(this) {
            samplingStats.add(it)
            if (isStreaming) lifecycleScope.launch { sendStatus(it) }
        }
        // Any retry event switches the timer to RETRY, even when isStreaming is false.
        directStreamerWebRTCView.getRetryLiveData().observe(this) {
            timer.setTimerMode(IxmeRioWebRTCStatsType.RETRY, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this))
        }
        // The handler was assigned just above, so the !! holds here. The wrapper delegates every
        // event to it except the three overridden ones, which only change the timer mode while
        // streaming.
        val cameraEvents = directStreamerWebRTCView.cameraEventsHandler
        directStreamerWebRTCView.cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler by cameraEvents!! {
            override fun onCameraError(errorDescription: String?) {
                if (isStreaming) timer.setTimerMode(IxmeRioWebRTCStatsType.FAILED, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this@IxmeRioWebRTCDirectStreamerActivity))
            }
            override fun onCameraDisconnected() {
                if (isStreaming) timer.setTimerMode(IxmeRioWebRTCStatsType.FAILED, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this@IxmeRioWebRTCDirectStreamerActivity))
            }
            override fun onCameraFreezed(errorDescription: String?) {
                if (isStreaming) timer.setTimerMode(IxmeRioWebRTCStatsType.FRAME_DROPPED, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this@IxmeRioWebRTCDirectStreamerActivity))
            }
        }
        // The timer starts in its initial state, forwarding stats back to this activity.
        timer.initTimer(IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this))
    }

    /** While streaming, the page hears FAILED when the network goes and NORMAL time when it is back. */
    private fun initNetworkChecker() {
        IxmeRioNetworkChecker.registerDefaultNetworkCallback(this)
        IxmeRioNetworkChecker.networkTypeLiveData.observe(this) { type ->
            when {
                // Before streaming begins, every network change resets the timer instead of
                // switching its mode; a null type counts as no network.
                !isStreaming -> timer.initTimer(IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this))
                type == null || type == IxmeRioNetworkType.NONE ->
                    timer.setTimerMode(IxmeRioWebRTCStatsType.FAILED, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this))
                else -> timer.setTimerMode(IxmeRioWebRTCStatsType.NORMAL, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this))
            }
        }
    }

    private fun initZoomComponent() {
        directZoomSlider.setOnSeekBarChangeListener(IxmeRioWebRTCDirectStreamerActivityZoomSliderListener(this))
        // Steps of 10 are clamped to 0..100, so 95 becomes 100 and 5 becomes 0. Setting progress
        // notifies the slider's change listener with fromUser false.
        directZoomPlusButton.setOnClickListener { directZoomSlider.progress = (directZoomSlider.progress + 10).coerceAtMost(100) }
        directZoomMinusButton.setOnClickListener { directZoomSlider.progress = (directZoomSlider.progress - 10).coerceAtLeast(0) }
        // adjustZoom(1f) also moves the slider to 0 and hides this button.
        resetZoomButton.setOnClickListener { adjustZoom(1f) }
    }

    /**
     * Not streaming: the ready handshake; its answer counts down on the progress view. Streaming:
     * asks whether to stop (which ends the campaign and closes).
     */
    private fun initRecordingButton() {
        directStreamActionParent.zoomView = directStreamAction
        directStreamActionParent.setZoomIn(true)
        directStreamActionParent.setOnClickListener {
            // The first click sets the lock and goes on; later clicks return at once until
            // something clears it, such as cancel in the stop dialog.
            if (streamLock.getAndSet(true)) return@setOnClickListener
            if (!isStreaming) {
                viewModel.ready(deviceId, RecordingButtonReadyProgressAction(this), RecordingButtonErrorAction(this))
            } else {
                stopStreamAlertDialog.show()
            }
        }
    }

    private fun initNativeController() {
        changeCameraModeButton.setOnClickListener { directCameraSelectorView.flip() }
        muteButton.setOnClickListener {
            directStreamerWebRTCView.setEnableAudio(!directStreamerWebRTCView.isEnableAudio())
            // The selected state is read back from the view after toggling, so it shows muted
            // exactly when audio is off. INVISIBLE keeps the meter's layout space.
            muteButton.isSelected = !directStreamerWebRTCView.isEnableAudio()
            audioLevelMeter.visibility = if (muteButton.isSelected) View.INVISIBLE else View.VISIBLE
        }
        productButton.setOnClickListener { appInterface.onClickCampaignProductManage() }
    }

    private fun observeLiveData() {
        // The countdown gets three actions: one for success that carries the ready response, one
        // for start and one for failure.
        viewModel.readyProcessLiveData.observe(this) { response ->
            progressStreamer.start(
                IxmeRioWebRTCDirectStreamerActivityReadySuccessAction(this, response),
                ObserveLiveDataStartAction(this),
                ObserveLiveDataReadyFailedAction(this)
            )
        }
        // The page learns the streaming state before video playback to response.streamUrl begins.
        viewModel.readyResponseLiveData.observe(this) { response ->
            isStreaming = true
            appInterface.onChangedIsStreaming(isStreaming)
            directStreamerWebRTCView.playVideo(response.streamUrl)
        }
        viewModel.readyFailedLiveData.observe(this) {
            lifecycleScope.launch { stopStreamingAfterDelay() }
        }
        // Both this observer and the retry observer reuse one dialog instance and rebind its title
        // and buttons on each show, so the listeners from the latest show are the ones that act.
        viewModel.readyAlertLiveData.observe(this) {
            // Another device holds the stream: confirming drops it and runs ready again.
            readyAlertDialog.apply {
                titleView.text = getString(R.string.ixmerio_webrtc_stream_alert_title)
                confirmButton.setOnClickListener {
                    dismiss()
                    viewModel.dropAndReady(deviceId)
                }
                cancelButton.setOnClickListener { dismiss() }
            }.show()
        }
        // The retry path marks the timer FAILED even when isStreaming is false. Confirming calls
        // ready with only the device id, without the progress and error actions the stream button
        // passes.
        viewModel.readyRetryLiveData.observe(this) {
            timer.setTimerMode(IxmeRioWebRTCStatsType.FAILED, IxmeRioWebRTCDirectStreamerActivityStatsForwarder(this))
            // Three failed attempts: offer to try once more.
            readyAlertDialog.apply {
                titleView.text = getString(R.string.ixmerio_webrtc_stats_failed_to_stream)
                confirmButton.setOnClickListener {
                    dismiss()
                    StartStreamListener(this@IxmeRioWebRTCDirectStreamerActivity).startStream()
                }
                cancelButton.setOnClickListener { dismiss() }
            }.show()
        }
        viewModel.errorLiveData.observe(this) { onError(it) }
    }

    /** Sets the camera's zoom; the slider and reset button follow on the UI thread (callers include the camera thread). */
    internal fun adjustZoom(zoom: Float) {
        directStreamerWebRTCView.setZoom(zoom)
        // A missing zoom range gives upper 1, which pins the slider to 0. Example: upper 4 and
        // zoom 2.5 give (1.5 / 3) * 100 = 50. The reset button shows for any zoom other than
        // exactly 1.
        val upper = directStreamerWebRTCView.getZoomRange()?.upper ?: 1f
        runOnUiThread {
            directZoomSlider.progress = if (upper <= 1f) 0 else (((zoom - 1f) / (upper - 1f)) * 100).toInt()
            resetZoomButton.visibility = if (zoom == 1f) View.GONE else View.VISIBLE
        }
    }

    internal fun setSpeakerMode() {
        // Returns without changing audio routing when no AudioManager is available.
        val audioManager = audioManager ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = true
    }

    /** Stops the stream, ends the campaign and closes. */
    internal fun finishActivity() {
        // Order: the stream ends only if streaming, the campaign always ends, and then the
        // activity finishes.
        if (isStreaming) StopStreamListener(this).endStream()
        StopStreamListener(this).endCampaign()
        finish()
    }

    override fun onError(error: IxmeRioCommonError) {
        // The error goes to the handler registered with IxmeRioStreamer, with this activity as
        // context.
        IxmeRioStreamer.getHandler().onError(this, error)
    }

    override fun onProductCountChanged(count: Int) {
        productCount.text = "$count"
    }

    override fun close() {
        // While streaming, the user must confirm first. Otherwise the activity finishes at once,
        // without calling endCampaign.
        if (isStreaming) closeAlertDialog.show() else finish()
    }

    override fun onShowProductPage() {
        // The native controller is hidden while the page shows its product page and comes back on
        // dismiss.
        nativeControllerContainer.visibility = View.GONE
    }

    override fun onDismissProductPage() {
        nativeControllerContainer.visibility = View.VISIBLE
    }

    override fun onBackButtonClicked() {
        close()
    }

    override fun onDestroy() {
        // Stops the countdown, releases the timer and drops the network callback before the
        // activity is torn down.
        progressStreamer.stop()
        timer.destroy()
        IxmeRioNetworkChecker.unregisterNetworkCallback(this)
        super.onDestroy()
    }
}
