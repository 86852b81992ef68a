/*
 * Each view and dialog below is built lazily from a provider object. The view model's LiveData
 * drive the stream button's flow. A `readyProcess` answer starts the progress countdown with three
 * callback objects, a `readyResponse` starts sending, and `readyFailed` runs the reset object.
 * Those helper classes and the capture and stream listeners all receive this activity. They read
 * and write its shared `streamLock`, `isStreaming` and `samplingStats` directly, so the flag
 * handling is spread across them.
 */
package cloud.ixmerio.sdk.webrtc

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.streamer.IxmeRioStreamer
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerData
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.webrtc.CameraVideoCapturer

/**
 * The streamer of a given campaign: the camera preview under a two-page pager (the native
 * page with the stream button, and the studio page), the stats/timer, zoom, camera selector,
 * bitrate and tutorial dialogs. The stream button runs the `ready` handshake; its countdown ends in
 * readySuccess, which starts sending to the ready answer's WebSocket URL and starts the campaign.
 * Pressing it again asks whether to stop; stopping goes through readyFailed.
 */
class IxmeRioWebRTCStreamerActivity : AppCompatActivity() {

    /**
     * The extra key under which `intent()` stores the parcelable streamer data that `streamerData`
     * reads back.
     */
    companion object {
        private const val EXTRA_STREAMER_DATA = "extra_streamer_data"

        @JvmStatic
        fun intent(context: Context, data: IxmeRioStreamerData): Intent =
            Intent(context, IxmeRioWebRTCStreamerActivity::class.java).putExtra(EXTRA_STREAMER_DATA, data)
    }

    /**
     * This is null when the activity was started without the extra; `close()` and the stream
     * listener then fall back to defaults.
     */
    internal val streamerData: IxmeRioStreamerData? by lazy {
        @Suppress("DEPRECATION")
        intent?.getParcelableExtra(EXTRA_STREAMER_DATA) as? IxmeRioStreamerData
    }
    /**
     * Falls back to an empty string when the platform returns null, so calls that pass `deviceId`
     * never receive null.
     */
    internal val deviceId: String by lazy {
        @SuppressLint("HardwareIds")
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        id
    }
    /**
     * Each of these is resolved once, on first access, through the given provider object, so they
     * all share this activity instance.
     */
    internal val sharedPreferences by lazy(SharedPreferencesProvider(this))
    internal val viewModel by lazy(ViewModelProvider(this))
    internal val streamerWebRTCView by lazy(StreamerWebRTCViewProvider(this))
    internal val statsView by lazy(StatsViewProvider(this))
    internal val settingButton by lazy(SettingButtonProvider(this))
    internal val volumeButton by lazy(VolumeButtonProvider(this))
    internal val webIndicator by lazy(WebIndicatorProvider(this))
    internal val zoomMinusButton by lazy(ZoomMinusButtonProvider(this))
    internal val zoomPlusButton by lazy(ZoomPlusButtonProvider(this))
    internal val zoomSlider by lazy(ZoomSliderProvider(this))
    internal val selectorView by lazy(SelectorViewProvider(this))
    internal val streamerPager by lazy(StreamerPagerProvider(this))
    internal val streamerProgress by lazy(StreamerProgressProvider(this))
    internal val tutorialDialog by lazy(TutorialDialogProvider(this))
    internal val stopStreamAlertDialog by lazy(StopStreamAlertDialogProvider(this))
    internal val readyAlertDialog by lazy(ReadyAlertDialogProvider(this))
    internal val bitrateDialog by lazy { IxmeRioWebRTCStreamerBitrateDialog(this, sharedPreferences) }

    /** Set while a start or stop is in progress, so the button acts once. */
    internal val streamLock = AtomicBoolean(false)
    /**
     * This is set true only when a ready response arrives and set false by the reset after a ready
     * failure. It decides whether the button stops or starts, whether `close()` ends the stream,
     * and whether stats are reported.
     */
    internal var isStreaming = false
    /** Stats samples of the current capture; cleared when it stops. */
    internal val samplingStats = arrayListOf<IxmeRioWebRTCStatusData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webrtc_streamer_ixmerio)

        // The horizontal layout and the snap helper make the two-item RecyclerView page one whole
        // item at a time.
        streamerPager.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(streamerPager)
        // The adapter receives the ready LiveData so the pages can follow the handshake; its two
        // lambdas route the page buttons to `onStreamButton` and `close`.
        streamerPager.adapter = IxmeRioWebRTCStreamerAdapter(
            this,
            IxmeRioCommon.getAccessKey(),
            streamerData?.campaignKey,
            viewModel.isInitLiveData,
            viewModel.readyProcessLiveData,
            viewModel.readyFailedLiveData,
            { onStreamButton() },
            { close() }
        )

        // The view model and both listeners must be attached before any capture starts, because
        // the listeners call back into this activity.
        streamerWebRTCView.viewModel = viewModel
        streamerWebRTCView.onCaptureListener = IxmeRioWebRTCStreamerActivityCaptureListener(this)
        streamerWebRTCView.onStreamListener = IxmeRioWebRTCStreamerActivityStreamListener(this)
        // Only the first-frame event acts: the selector is filled with the current camera id, the
        // camera list and the facing. The other events are ignored.
        streamerWebRTCView.cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onFirstFrameAvailable() {
                selectorView.setData(streamerWebRTCView.getCameraId(), streamerWebRTCView.getCameraDataList(), streamerWebRTCView.getFacing(), object : IxmeRioWebRTCCameraSelectorView.OnCameraChangeListener {
                    override fun onChange(cameraId: String) {
                        // The camera is reopened on the camera thread; the zoom reset and screen
                        // effect then go back to the UI thread, because they touch views.
                        streamerWebRTCView.getCameraThreadHandler()?.post {
                            streamerWebRTCView.reopenCamera(cameraId)
                            runOnUiThread {
                                // Zoom 1 puts the slider at 0, which matches a freshly opened
                                // camera.
                                setZoomProgress(1f)
                                streamerWebRTCView.applyScreenEffect()
                            }
                        }
                    }
                })
            }
            override fun onCameraError(errorDescription: String?) {}
            override fun onCameraDisconnected() {}
            override fun onCameraFreezed(errorDescription: String?) {}
            override fun onCameraOpening(cameraName: String?) {}
            override fun onCameraClosed() {}
        }

        zoomSlider.setOnSeekBarChangeListener(IxmeRioWebRTCStreamerActivityZoomSliderListener(this))
        // Steps of 10 are clamped to 0..100; for example, 95 becomes 100. Setting the progress
        // fires the slider listener, which applies the zoom.
        zoomPlusButton.setOnClickListener { zoomSlider.progress = (zoomSlider.progress + 10).coerceAtMost(100) }
        zoomMinusButton.setOnClickListener { zoomSlider.progress = (zoomSlider.progress - 10).coerceAtLeast(0) }
        settingButton.setOnClickListener { bitrateDialog.show() }
        // The chosen bitrate is saved only when the dialog closes, not on each change inside it.
        bitrateDialog.setOnDismissListener { sharedPreferences.setBitrate(bitrateDialog.getBitrate()) }
        volumeButton.setOnClickListener {
            // Audio is toggled first, then read back. A selected volume button therefore means
            // audio is off.
            streamerWebRTCView.setEnableAudio(!streamerWebRTCView.isEnableAudio())
            volumeButton.isSelected = !streamerWebRTCView.isEnableAudio()
        }
        streamerPager.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                // While a scroll is in progress no item may be fully visible, and the position is
                // then -1. Only a settled page 1 selects the web indicator.
                val page = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                webIndicator.isSelected = page == 1
            }
        })

        // The observers are registered before `init()` and `setUserDevice`, so they are in place
        // for whatever those calls post.
        observeLiveData()

        viewModel.init()
        viewModel.setUserDevice(
            getPackageInfo().versionName, deviceId, Locale.getDefault().language, Locale.getDefault().country,
            network(), networkOperatorName()
        )
        if (sharedPreferences.isShowRTCStreamTutorial()) tutorialDialog.show()
        // Launched in the lifecycle scope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { keepSpeakerMode() }
    }

    private fun observeLiveData() {
        // The three action objects let the countdown call back into the view model and this
        // activity at its success, start and failure points.
        viewModel.readyProcessLiveData.observe(this) { response ->
            streamerProgress.start(
                IxmeRioWebRTCStreamerActivityReadySuccessAction(this, response),
                IxmeRioWebRTCStreamerActivityStartAction(this),
                IxmeRioWebRTCStreamerActivityReadyFailedAction(this)
            )
        }
        // The final ready answer marks streaming, locks the bitrate setting, starts sending to its
        // `streamUrl`, and then starts the campaign.
        viewModel.readyResponseLiveData.observe(this) { response ->
            isStreaming = true
            settingButton.isEnabled = false
            streamerWebRTCView.playVideo(response.streamUrl)
            StartStreamTask(this).startCampaign()
        }
        // The reset suspends for its one-second delay, so it needs a coroutine.
        viewModel.readyFailedLiveData.observe(this) {
            lifecycleScope.launch { IxmeRioWebRTCStreamerActivityResetAfterReadyFailed(this@IxmeRioWebRTCStreamerActivity)() }
        }
        // The dialog's buttons are rebound on each alert, so only the latest handlers act.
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
        viewModel.readyRetryLiveData.observe(this) { statsView.setStats(IxmeRioWebRTCStatsType.FAILED) }
        viewModel.errorLiveData.observe(this) { IxmeRioStreamer.getHandler().onError(this, it) }
        // Every sample is kept for the current capture. It is sent to the server only while
        // `isStreaming` is true.
        streamerWebRTCView.getStatsLiveData().observe(this) {
            samplingStats.add(it)
            if (isStreaming) viewModel.statusStream(deviceId, it)
        }
        streamerWebRTCView.getRetryLiveData().observe(this) { statsView.setStats(IxmeRioWebRTCStatsType.RETRY) }
    }

    /**
     * Not streaming: the ready handshake (its answer counts down on the progress view). Streaming:
     * asks whether to stop.
     */
    private fun onStreamButton() {
        // `getAndSet` returns the previous value, so a tap while a start or stop holds the lock
        // returns at once. In the stop branch this method leaves the lock set.
        if (streamLock.getAndSet(true)) return
        if (!isStreaming) {
            // The trailing lambda releases the lock whenever `viewModel.ready` invokes it.
            viewModel.ready(deviceId, IxmeRioWebRTCStreamerActivityReadyProgressAction(this)) { streamLock.set(false) }
        } else {
            stopStreamAlertDialog.show()
        }
    }

    /** Closing the studio ends a running stream and its campaign. */
    private fun close() {
        if (isStreaming) {
            // The stream is ended before the campaign, and both happen before `finish()`.
            StopStreamTask(this).endStream()
            StopStreamTask(this).endCampaign()
        }
        finish()
    }

    internal fun setZoomProgress(zoom: Float) {
        // This inverts the slider mapping. For example, with upper 4 and zoom 2.5 the progress is
        // (1.5 / 3) × 100 = 50. With no range, or an upper of 1 or less, the progress is 0.
        val upper = streamerWebRTCView.getZoomRange()?.upper ?: 1f
        zoomSlider.progress = if (upper <= 1f) 0 else (((zoom - 1f) / (upper - 1f)) * 100).toInt()
        // Setting the progress already fires the slider listener. This call then applies the exact
        // zoom, without the rounding of the integer progress.
        streamerWebRTCView.setZoom(zoom)
    }

    internal fun setSpeakerMode() {
        // Without an AudioManager the method returns and the audio routing is left unchanged.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = true
    }

    override fun onDestroy() {
        // The countdown is stopped before destruction so it cannot fire its actions on a destroyed
        // activity.
        streamerProgress.stop()
        super.onDestroy()
    }
}
