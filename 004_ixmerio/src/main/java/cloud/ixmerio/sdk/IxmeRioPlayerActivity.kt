package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Rational
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getNotchHeight as getDeviceNotchHeight
import cloud.ixmerio.sdk.common.extension.getRotation
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight as getDeviceStatusBarHeight
import cloud.ixmerio.sdk.common.extension.getUsableViewHeight
import cloud.ixmerio.sdk.common.extension.getUsableViewWidth
import cloud.ixmerio.sdk.common.extension.hideStatusBar
import cloud.ixmerio.sdk.common.extension.hideSystemUI
import cloud.ixmerio.sdk.common.extension.isNavigationBarTransparentOrTranslucent
import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled
import cloud.ixmerio.sdk.common.extension.isStatusBarTransparentOrTranslucent
import cloud.ixmerio.sdk.common.extension.isTablet as isDeviceTablet
import cloud.ixmerio.sdk.common.extension.makeNavigationBarTransparent
import cloud.ixmerio.sdk.common.extension.makeStatusBarTransparent
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.setStatusBarTextColorLight
import cloud.ixmerio.sdk.common.extension.showSystemBars
import cloud.ixmerio.sdk.common.extension.showSystemUI
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.calculateCropStartY
import cloud.ixmerio.sdk.extension.calculateVideoHeight
import cloud.ixmerio.sdk.extension.captureInAppPipTransitionFrame
import cloud.ixmerio.sdk.extension.getBitmapFromView
import cloud.ixmerio.sdk.extension.mccMnc
import cloud.ixmerio.sdk.extension.pullUpClientApp
import cloud.ixmerio.sdk.extension.showAlertDialog
import cloud.ixmerio.sdk.extension.showConfirmDialog
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The view model is built with this activity passed twice and with the page view, so the page's
 * bridge calls reach the IxmeRioPlayerViewModelListener overrides below. Those overrides are the
 * only way the view model moves the video view, changes orientation or closes the screen.
 */
internal class IxmeRioPlayerActivity : IxmeRioBaseActivity(),
    IxmeRioPlayerViewModelListener {

    /**
     * The system services are fetched lazily on first use, so none of them is looked up while the
     * properties are initialized.
     */
    private val telephonyManager: TelephonyManager by lazy { getSystemService(TELEPHONY_SERVICE) as TelephonyManager }
    private val appOpsManager: AppOpsManager by lazy { getSystemService(APP_OPS_SERVICE) as AppOpsManager }
    private val activityManager: ActivityManager by lazy { getSystemService(ACTIVITY_SERVICE) as ActivityManager }
    /**
     * These view lookups are lazy and read the content view set in onCreate, so none of them may
     * be read before setContentView has run there.
     */
    private val webView: IxmeRioPlayerWebView by lazy { findViewById(R.id.playerWebView) }
    private val backgroundWebView: IxmeRioWebViewPosterImageView by lazy { findViewById(R.id.backgroundWebView) }
    private val transitionImageView: ImageView by lazy { findViewById(R.id.transitionImage) }
    private val playerView: IxmeRioExoPlayer by lazy { findViewById(R.id.playerView) }
    private val progressBar: IxmeRioCommonProgressBar by lazy { findViewById(R.id.progressBar) }
    private val imageProgress: ImageView by lazy { findViewById(R.id.ivProgress) }
    private val errorImageView: ImageView by lazy { findViewById(R.id.errorImage) }
    /**
     * Creating the view model reads webView, so its first access also needs the content view. The
     * first access happens in onCreate, through the receivers or observers, or through a listener
     * call.
     */
    internal val viewModel: IxmeRioPlayerViewModel by lazy {
        IxmeRioPlayerViewModel(this, this, webView, IxmeRioPlayerServiceImpl())
    }
    /**
     * Falls back to a freshly made id when the launch intent has none. Being lazy, the id is fixed
     * at first read and keeps that value even after onNewIntent or a user change replaces the
     * intent.
     */
    private val ixmerioSessionId by lazy {
        intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID) ?: IxmeRioCommon.makeIxmerioSeesionId()
    }
    /**
     * Set at the end of onCreate. getCanShowProgressBar compares against it, so the page progress
     * indicator stays hidden for the first second after creation.
     */
    private var onCreateTimeMillis: Long = 0
    private var volumeObserver: IxmeRioVolumeObserver? = null
    private var progressJob: Job? = null
    /**
     * Set in onStop when the position-polling job was still running, and read in onStart to
     * restart it. Polling therefore resumes only if it was active when the activity stopped.
     */
    private var isResumeProgressJob: Boolean = false
    /**
     * Holds the coroutine that captures the frame shown during the in-app preview transition. It
     * is cancelled before a new capture starts, in closeAndShowGlobalPreview and in onDestroy.
     */
    private var animateToPreviewJob: Job? = null
    private var animationDrawable: AnimationDrawable? = null
    private var isPipMode: Boolean = false
    /**
     * Once the field has been set, the getter returns it. Before that it derives the state: muted
     * when IxmeRio mutes on start, otherwise muted only when the music stream volume is 0. For
     * example, with no value stored, mute-on-start off and the volume at 0, isMuted() reports
     * true.
     */
    private var videoMuted: Boolean? = null
        get() {
            return field ?: if (IxmeRio.isMuteWhenPlayStart()) {
                true
            } else {
                (getSystemService(AUDIO_SERVICE) as? AudioManager)
                    ?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
            }
        }
        set(value) {
            // Any value other than true, including null, sets the player volume to 1 and logs
            // "video_unmuted". Storing null then makes the getter derive the state again.
            playerView.setVolume(if (value == true) 0f else 1f)
            IxmeRio.sendEvent(
                this,
                if (value == true) "video_muted" else "video_unmuted",
                IxmeRioLog.Feature.ACTION
            )
            // The field is stored after the volume change and the event, so the event goes out
            // even when the value has not changed.
            field = value
        }
    /**
     * Layout params from the last setVideoPosition, reapplied when leaving PiP because entering
     * PiP stretched the views to full size. resetInternalProperty clears them.
     */
    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Position from setVideoPosition in the page's units, converted with toPx where it is used.
     * landscapeVideoY is the second fallback for getLandscapeVideoStartY.
     */
    private var landscapeVideoX: Int = 0
    private var landscapeVideoY: Int = 0
    private val bluetoothManager: BluetoothManager by lazy { getSystemService(BLUETOOTH_SERVICE) as BluetoothManager }

    companion object {

        /**
         * Set in onCreate and cleared by close and onDestroy. Other threads read it through
         * getCurrentInstance, so the field is volatile.
         */
        @Volatile
        private var currentInstance: IxmeRioPlayerActivity? = null

        @JvmStatic
        fun getCurrentInstance(): IxmeRioPlayerActivity? = currentInstance

        private const val ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"
        private const val EXTRA_WEB_URL = "extra_web_url"
        private const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"
        private const val EXTRA_IS_PIP_MODE = "extra_is_pip_mode"
        /**
         * Duration of the scale and translate animation that shrinks the window into the in-app
         * preview.
         */
        private const val PREVIEW_TRANSITION_ANIMATION_DURATION_MS = 350L
        /**
         * Frame capture is tried up to 10 times, with a 50 ms wait before every attempt except the
         * first. A capture path can therefore wait up to 450 ms before giving up and returning
         * null.
         */
        private const val BITMAP_CAPTURE_MAX_ATTEMPTS = 10
        private const val BITMAP_CAPTURE_RETRY_DELAY_MS = 50L
        /**
         * The last fallback for the top edge of a landscape video, used when neither the player
         * view's y nor a saved landscapeVideoY is above 0.
         */
        private const val LANDSCAPE_VIDEO_TOP_TAB_BAR_HEIGHT_DP = 56

        /**
         * Builds the launch intent. SINGLE_TOP with CLEAR_TOP lets a running instance receive the
         * URL in onNewIntent instead of a second copy being created. NEW_DOCUMENT puts the player
         * in its own task, which closeInternal removes with finishAndRemoveTask.
         */
        fun intent(context: Context, webViewUrl: String, ixmerioSessionId: String): Intent {
            return Intent(context, IxmeRioPlayerActivity::class.java).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    flags =
                        (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                } else {
                    flags =
                        (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // The window animation is turned off unless transition options for the preview
                // have been configured.
                if (IxmeRio.activityOptionsCompatForPreviewTransitionAnimation == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                putExtra(EXTRA_WEB_URL, webViewUrl)
                putExtra(EXTRA_IXMERIO_SESSION_ID, ixmerioSessionId)
            }
        }
    }

    fun isPipModeValue(): Boolean {
        return isPipMode
    }

    /**
     * Registered with observeForever in onCreate and removed in onDestroy. A non-null value closes
     * the player.
     */
    private val closeObserver = Observer<Boolean?> {
        if (it != null) {
            // The value is reset to null before closing so it is not delivered again to a later
            // observer. That reset dispatches null, which the check above ignores.
            IxmeRio.closeLiveData.value = null
            close()
        }
    }

    /**
     * Applies a user change sent by the host. The event is consumed by resetting it to null, and
     * the new URL is then written into the activity intent so that initializeViews, and later
     * restarts, read it.
     */
    private val changeUserObserver = Observer<IxmeRioPlayerChangeUser?> { data ->
        if (data == null) return@Observer
        IxmeRio.changeUserLiveData.value = null
        val currentIntent = intent
        // Writing false stops onProgressChanged from showing the indicator while the new page
        // loads.
        currentIntent.putExtra("webViewProgress", false)
        currentIntent.putExtra(EXTRA_WEB_URL, data.url)
        setIntent(currentIntent)
        initializeViews(intent)
    }

    /**
     * Both hold the device quadrant from the orientation listener in setLandscapeMode: 0 portrait,
     * 1 landscape, 2 upside-down portrait, 3 inverse landscape. preRotation is the last quadrant
     * that triggered an orientation request, so a repeated quadrant is ignored.
     */
    internal var currentRotation: Int = 0
    internal var preRotation: Int = 0
    private var orientationListener: OrientationEventListener? = null

    /**
     * Debounced by 500 ms, so a burst of sensor readings produces one request. It hands
     * orientation back to the sensor after a forced orientation, but only when screen rotation is
     * enabled.
     */
    internal val requestedOrientationTask: (Unit) -> Unit =
        debounce<Unit>(500L, lifecycleScope) {
            lifecycleScope.launch {
                if (isRotationScreenEnabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
        }

    /**
     * Set while a share chooser is being launched, one lock for page share sheets and one for the
     * host's share listener. onUserLeaveHint skips minimizing while either is set, and onResume
     * clears both.
     */
    private val shareLock = AtomicBoolean(false)
    private val shareCustomLock = AtomicBoolean(false)

    /**
     * Created on first use. Text sent from the dialog goes to the view model, and the default hint
     * and button label can later be replaced by setChatInputViewInfo.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(this, object : IxmeRioChatInputDialog.IxmeRioChatInputSendListener {
            override fun onSend(content: String) {
                viewModel.sendChatMessage(content)
            }
        }).apply {
            setHint(getString(R.string.ixmerio_player_hint_chat_input))
            setSendBtnText(getString(R.string.ixmerio_player_send))
        }
    }

    private fun isTablet() = isDeviceTablet()

    /**
     * The message is appended after ">>" only when it is not empty, so log("onStart") prints just
     * the prefix.
     */
    private fun log(func: String, message: String = "") {
        debugIxmeRioLog(
            "IxmeRioPlayerActivity::$func ${if (message.isNotEmpty()) ">> $message" else ""}"
        )
    }

    /**
     * Converts the notch height to dp and uses the status bar height instead when no notch is
     * reported. A device without a cutout therefore still gets a margin equal to its status bar.
     */
    private fun getNotchHeight() = getDeviceNotchHeight().toDp(this).toInt().let {
        if (it == 0) getStatusBarHeight()
        else it
    }

    /**
     * Soft navigation bar height in dp.
     */
    private fun getNavigationHeight() = getSoftNavigationHeight().toDp(this).toInt()

    /**
     * Bottom task bar padding, 100dp while the task bar is opened.
     */
    private fun getTaskBarPadding() =
        if (IxmeRio.isTaskBarIsOpened()) 100.toDp(this).toInt() else 0

    private fun getStatusBarHeight() = getDeviceStatusBarHeight().toDp(this).toInt()

    /**
     * Maps call states to audio focus: idle regains focus, and ringing or an active call gives it
     * up. This listener is registered only after the first PHONE_STATE broadcast arrives, and
     * onDestroy detaches it with LISTEN_NONE.
     */
    private val phoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                super.onCallStateChanged(state, phoneNumber)
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    viewModel.gainAudioFocus(this@IxmeRioPlayerActivity)
                } else {
                    viewModel.lossAudioFocus(this@IxmeRioPlayerActivity)
                }
            }
        }
    }

    /**
     * Receives the four actions added in registerReceiver and turns each one into a view model
     * audio or call step.
     */
    private val systemReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            debugIxmeRioLog("onReceive() : action = ${intent?.action}")

            // A null intent or an intent without an action is ignored.
            if (intent == null) return

            // Listening for call states starts here, so the phone listener is attached only once a
            // phone state change has been broadcast.
            when (intent.action ?: return) {
                ACTION_PHONE_STATE -> {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }

                AudioManager.ACTION_HEADSET_PLUG -> {
                    // Headset plug events are ignored until the view model has initialized the
                    // video.
                    if (viewModel.isVideoInitialized) {
                        viewModel.headsetPlugAction(this@IxmeRioPlayerActivity, intent)
                    }
                }

                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    with(bluetoothManager.adapter) {
                        // Passes the change on when either profile, headset or A2DP, is fully
                        // connected or fully disconnected. It skips the event only when both
                        // profiles are still connecting or disconnecting.
                        if (getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                            getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED ||
                            getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                            getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_DISCONNECTED
                        ) {
                            viewModel.bluetoothHeadsetConnectionStateChanged(this@IxmeRioPlayerActivity, intent)
                        }
                    }
                }

                // Sent when audio output is about to move from headphones to the speaker, and
                // handled as a headset removal.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    viewModel.headsetOff(this@IxmeRioPlayerActivity)
                }

                else -> {}
            }
        }
    }

    /**
     * Each of these three callbacks does nothing while the view model has no live stream URL, so
     * volume changes before playback starts leave the player alone.
     */
    private val audioGainCallback: (Unit) -> Unit = {
        if (!viewModel.isLiveStreamUrlEmpty()) {
            viewModel.gainAudioFocus(this@IxmeRioPlayerActivity)
            gainAudio()
        }
    }
    private val videoUnmutedCallback: (Unit) -> Unit = {
        if (!viewModel.isLiveStreamUrlEmpty()) {
            webView.setVideoMute(false)
            mute(false)
        }
    }
    /**
     * Mutes only when the music volume has reached 0. Lowering the volume to any other level
     * leaves the video unmuted.
     */
    private val videoMutedCallback: (Unit) -> Unit = {
        if (!viewModel.isLiveStreamUrlEmpty()) {
            (getSystemService(AUDIO_SERVICE) as? AudioManager)?.let {
                if (it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    webView.setVideoMute(true)
                    mute(true)
                }
            }
        }
    }
    /**
     * throttleFirst with 300 ms: the first call in a window runs and later calls in that window
     * are dropped, so a stream of volume events triggers each action at most once per window.
     */
    private val audioGainThrottle by lazy { throttleFirst(300L, lifecycleScope, audioGainCallback) }
    private val videoUnmutedThrottle by lazy { throttleFirst(300L, lifecycleScope, videoUnmutedCallback) }
    private val videoMutedThrottle by lazy { throttleFirst(300L, lifecycleScope, videoMutedCallback) }

    /**
     * Builds the player URL from the intent extra, or from the page's current URL when the extra
     * is absent, and appends the device parameters. The page is reloaded only when that URL
     * differs from what is loaded. A parse failure or an empty result returns early without
     * touching the page.
     */
    private fun initializeViews(intent: Intent?) {
        log("initializeViews")
        // Intents carrying "enterFull" only bring the player forward (see setFullModeLiveData in
        // onCreate), so they never reload the page.
        if (intent?.getBooleanExtra("enterFull", false) == true) return
        val playerUrl =
            runCatching {
                (intent?.getStringExtra(EXTRA_WEB_URL)
                    ?: webView.url)?.let { webUrl ->
                    Uri.parse(webUrl).buildUpon()
                        .addKeepAspectOnTabletPortrait()
                        .addDeviceInfo()
                        .build()
                }
            }.getOrNull() ?: return
        // The resize mode is reapplied on every call, even when the URL is unchanged.
        setResizeMode()

        // Both URLs are rebuilt from scheme, authority, path, fragment and the first value of each
        // query name, so they compare by content. For example, a page at X?ak=1&ck=2 loaded with
        // device parameters compares equal to a new extra of X?ak=1&ck=2, because the same device
        // parameters are appended to it, and nothing reloads.
        val webViewUrlParsed =
            runCatching {
                webView.url?.let { Uri.parse(it) }?.let { webViewUrl ->
                    Uri.Builder()
                        .scheme(webViewUrl.scheme)
                        .authority(webViewUrl.authority)
                        .fragment(webViewUrl.fragment)
                        .path(webViewUrl.path).apply {
                            webViewUrl.queryParameterNames.forEach {
                                appendQueryParameter(it, webViewUrl.getQueryParameter(it))
                            }
                        }.build()
                }
            }.getOrNull()
        // A repeated query name keeps only its first value here, since queryParameterNames yields
        // each name once and getQueryParameter returns the first value.
        val playerUrlParsed = runCatching {
            playerUrl.let { playerUrlUri ->
                Uri.Builder()
                    .scheme(playerUrlUri.scheme)
                    .authority(playerUrlUri.authority)
                    .fragment(playerUrlUri.fragment)
                    .path(playerUrlUri.path).apply {
                        playerUrlUri.queryParameterNames.forEach {
                            appendQueryParameter(it, playerUrlUri.getQueryParameter(it))
                        }
                    }.build()
            }
        }.getOrNull()
        // Nothing happens for an empty URL string or when the normalized URLs are equal.
        playerUrl.toString().takeIf { it.isNotEmpty() }?.let { playerUrlString ->
            if (webViewUrlParsed != playerUrlParsed) {
                log("initializeViews", "player url = $playerUrl")
                try {
                    webView.url?.let { Uri.parse(it) }?.let {
                        val playerUri = Uri.parse(playerUrlString)
                        // The player is rebuilt only when the "ak" or "ck" value changes, when the
                        // page has no URL yet, or when parsing throws. A URL that differs in other
                        // parameters keeps the current player.
                        if (it.getQueryParameter("ak") != playerUri.getQueryParameter("ak") ||
                            it.getQueryParameter("ck") != playerUri.getQueryParameter("ck")
                        ) {
                            resetPlayer()
                        }
                    } ?: resetPlayer()
                } catch (e: Exception) {
                    resetPlayer()
                    log("initializeViews", "Exception = $e")
                }
                // The page is told it is being destroyed before the new URL replaces it.
                webView.sendLifecycleState(Lifecycle.Event.ON_DESTROY)
                // Loads only while the page view is attached to a parent. A detached view keeps
                // its old page.
                if (webView.parent != null) {
                    webView.loadUrl(playerUrlString)
                }
            }
        }
    }

    /**
     * PlayerView의 LayoutParams를 가로 모드용으로 설정
     */
    private fun setPlayerViewLayoutParamsForLandscape(params: ViewGroup.LayoutParams) {
        // Each of the three views gets its own copy of the params, so the poster and the error
        // frame keep the same size as the video without sharing one params object.
        playerView.layoutParams = FrameLayout.LayoutParams(params)
        backgroundWebView.layoutParams = FrameLayout.LayoutParams(params)
        errorImageView.layoutParams = FrameLayout.LayoutParams(params)
    }

    /**
     * PlayerView의 위치(x, y)를 가로 모드용으로 설정
     */
    private fun setPlayerViewPositionForLandscape(x: Float, y: Float) {
        // The poster and the error frame are moved together with the video, so they stay exactly
        // over it.
        playerView.x = x
        playerView.y = y
        backgroundWebView.x = x
        backgroundWebView.y = y
        errorImageView.x = x
        errorImageView.y = y
    }

    /**
     * Tablets and the FIT setting letterbox the video, and phones otherwise crop to fill. The
     * error frame's scale type is kept in step so the still image matches the video.
     */
    private fun setResizeMode() {
        if (isTablet() || IxmeRio.getResizeMode() == IxmeRioResizeMode.FIT) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ScaleType.FIT_CENTER
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ScaleType.CENTER_CROP
        }
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    private fun registerReceiver() {
        registerReceiver(systemReceiver, IntentFilter().apply {
            addAction(ACTION_PHONE_STATE)
            addAction(AudioManager.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        })
    }

    /**
     * Shows the page at once, dropping any running fade so it cannot hide the page afterwards.
     */
    internal fun showWebView() {
        webView.run {
            clearAnimation()
            visibility = View.VISIBLE
        }
    }

    /**
     * Fades the page in after a 400 ms offset over 200 ms. Visibility is switched on when the fade
     * starts, from a coroutine on the lifecycle scope.
     */
    private fun showWebViewAnimation() {
        webView.run {
            clearAnimation()
            val anim = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in).apply {
                startOffset = 400
                duration = 200
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        lifecycleScope.launch {
                            webView.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })
            }
            startAnimation(anim)
        }
    }

    private fun hideWebView() {
        webView.run {
            clearAnimation()
            visibility = View.INVISIBLE
        }
    }

    private fun hideWebViewAnimation() {
        webView.run {
            clearAnimation()
            val anim = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_out).apply {
                startOffset = 100
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        lifecycleScope.launch {
                            webView.visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })
            }
            startAnimation(anim)
        }
    }

    /**
     * The view model handles back only when the video is initialized and either in-app PiP is off
     * or a host screen exists for the preview. Otherwise the preview is hidden and the activity
     * finishes, which runs close through the finish override.
     */
    private fun handleBackPressed() {
        if (viewModel.isVideoInitialized &&
            (!IxmeRio.isInAppPipMode() || IxmeRioGlobalPreviewManager.hasActiveHostActivity())
        ) {
            viewModel.onActivityBackPressed()
        } else {
            IxmeRioGlobalPreviewManager.hide(true)
            this@IxmeRioPlayerActivity.finish()
        }
    }

    /**
     * Forces portrait, which also clears fullscreen and shows the system UI (see
     * setScreenOrientation), and then shows the system UI.
     */
    private fun toPortrait() {
        setScreenOrientation(Orientation.PORTRAIT)
        showSystemUI()
    }

    /**
     * Wires the page view: swipe and pinch gestures, a chrome client that answers JS dialogs and
     * drives the progress indicator, a client that hides the indicator when a page finishes, and
     * the JS bridge.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun initWebView(webView: WebView) {
        if (webView is IxmeRioPlayerWebView) {
            // Swipe-down does nothing unless PiP is enabled in IxmeRio and the view model reports
            // that a swipe is allowed.
            webView.setOnSwipeDown {
                if (!IxmeRio.isEnabledPictureInPictureMode()) return@setOnSwipeDown
                when (viewModel.isSwipeDown()) {
                    true -> {
                        // A landscape video shown in landscape first goes back to portrait, and
                        // only a later swipe minimizes.
                        if (viewModel.isLandscapeVideo() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            toPortrait()
                        } else {
                            IxmeRio.sendEvent(
                                this,
                                "swipe_pip_mode",
                                IxmeRioLog.Feature.ACTION
                            )
                            minimize()
                        }
                    }

                    else -> return@setOnSwipeDown
                }
            }
            webView.setEvaluateLogListener { debugIxmeRioLog(it) }
        }
        (webView as? IxmeRioPlayerWebView)?.setOnPinchInOutListener(object : IxmeRioPlayerWebView.OnPinchInOutListener {
            override fun onPinch(pinch: IxmeRioPlayerWebView.Pinch) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    (webView as? IxmeRioPlayerWebView)?.setCanPinchInOut(false)
                    return
                }
                if (pinch == IxmeRioPlayerWebView.Pinch.IN) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    errorImageView.scaleType = ScaleType.FIT_CENTER
                } else if (pinch == IxmeRioPlayerWebView.Pinch.OUT) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                    errorImageView.scaleType = ScaleType.CENTER_CROP
                }
            }

        })
        // JS alerts and confirms are answered with confirm without showing any UI. Returning true
        // tells the page view that the dialog was handled, so a confirm returns true to the page.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }

            // The indicator appears while progress is under 100 only if the intent flag
            // "webViewProgress" is true or absent and more than a second has passed since
            // onCreate. A configured animation drawable replaces the progress bar.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (intent.getBooleanExtra("webViewProgress", true) && newProgress < 100) {
                    if (!getCanShowProgressBar()) return
                    if (IxmeRio.animationImageDrawable != 0) {
                        imageProgress.visibility = View.VISIBLE
                        animationDrawable?.start()
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                }

                // At 100 the indicator is hidden, even if the flag kept it from ever being shown.
                if (newProgress == 100) {
                    if (IxmeRio.animationImageDrawable != 0) {
                        imageProgress.visibility = View.GONE
                        animationDrawable?.stop()
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }
        // onPageFinished also hides the indicator and sets the flag to false, so progress events
        // after the page has finished do not show it again.
        webView.webViewClient = object : IxmeRioWebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideProgressBar()
            }
        }
        // The old bridge is removed first, so running initWebView again leaves exactly one
        // "IxmeRioAppInterface" object in the page.
        val slai = IxmeRioAppInterface(webView, viewModel)
        webView.removeJavascriptInterface("IxmeRioAppInterface")
        webView.addJavascriptInterface(slai, "IxmeRioAppInterface")
    }

    /**
     * True once more than 1000 ms have passed since onCreateTimeMillis was set.
     */
    private fun getCanShowProgressBar(): Boolean {
        return System.currentTimeMillis() - onCreateTimeMillis > 1000
    }

    private fun minimize() {
        // In-app PiP animates into the preview, otherwise the OS PiP is used.
        if (IxmeRio.isInAppPipMode()) {
            animateToPreviewAndClose()
        } else {
            minimizeToOsPip()
        }
    }

    /**
     * Enters the OS Picture-in-Picture mode, or offers to open the PiP settings when it is not allowed.
     */
    private fun minimizeToOsPip(showClientApp: Boolean = true) {
        // Below Android O there is no OS PiP, so the else branch shows the configured message or
        // reports UNSUPPORTED_OS_PIP_MODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // isAllowedPip checks the app-op for this package, since the user can turn PiP off per
            // app in system settings.
            if (isAllowedPip()) {
                IxmeRio.onPipSwitchListener?.onSwitch()
                hideWebView()
                // setPipRatio makes the actual PiP request through the view model. The page is
                // hidden first so it does not show inside the PiP window.
                setPipRatio()
                // Brings the host app forward behind the PiP window, unless the caller passed
                // false.
                if (showClientApp) {
                    activityManager.pullUpClientApp()
                }
            } else {
                debugIxmeRioLog("Picture-in-Picture not allowed.")
                // On confirmation, opens the system PiP settings for this package and shows a
                // toast naming the app. A failure to load the app label is only logged.
                showConfirmDialog(
                    getString(R.string.ixmerio_player_alert_move_to_pip_settings),
                    {
                        val settingsIntent = Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS")
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        settingsIntent.data = Uri.fromParts("package", packageName, null)
                        startActivity(settingsIntent)
                        try {
                            val appLabel = applicationInfo.loadLabel(packageManager).toString()
                            Toast.makeText(
                                this@IxmeRioPlayerActivity,
                                getString(R.string.ixmerio_player_alert_move_to_pip_settings_text, appLabel),
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                            errorIxmeRioLog(e)
                        }
                    })
            }
        } else {
            IxmeRio.getUiMessage(IxmeRio.UiMessageType.NOT_SUPPORT_PIP)?.let { showAlertDialog(it) } ?: IxmeRio.onError(
                this@IxmeRioPlayerActivity,
                IxmeRioCommonError(IxmeRioCommonErrorData.UNSUPPORTED_OS_PIP_MODE)
            )
        }
    }

    /**
     * Chooses the PiP aspect ratio from the IxmeRio setting and turns it to landscape for
     * landscape videos. For example, RATIO_2X3 gives 2:3 for a portrait video and 3:2 for a
     * landscape one, and an unmatched setting gives 9:16 or 16:9.
     */
    private fun setPipRatio() {
        if (!isAllowedPip()) return

        val isLandscapeVideo = viewModel.isLandscapeVideo()

        val (numerator, denominator) = when (IxmeRio.getPIPRatio()) {
            IxmeRioPIPRatio.RATIO_3X4 -> {
                if (isLandscapeVideo) Pair(4, 3) else Pair(3, 4)
            }
            IxmeRioPIPRatio.RATIO_2X3 -> {
                if (isLandscapeVideo) Pair(3, 2) else Pair(2, 3)
            }
            IxmeRioPIPRatio.RATIO_1X2 -> {
                if (isLandscapeVideo) Pair(2, 1) else Pair(1, 2)
            }
            IxmeRioPIPRatio.RATIO_1X1 -> {
                Pair(1, 1)
            }
            else -> {
                if (isLandscapeVideo) Pair(16, 9) else Pair(9, 16)
            }
        }

        // The last argument asks to enter PiP only when not already in it. While in PiP, the call
        // only updates the window parameters.
        viewModel.setRatio(numerator, denominator, !isPipMode)
    }

    /**
     * Both overloads reach handlePictureInPictureModeChanged through this one-argument callback.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        handlePictureInPictureModeChanged(isInPictureInPictureMode)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        // super passes the change on to the one-argument callback above, which handles it once.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    /**
     * Logs the window state. While the activity is at least STARTED, it updates isPipMode,
     * notifies the view model and sends the matching events. It then lays the views out for PiP or
     * for full screen.
     */
    private fun handlePictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        log(
            "onPictureInPictureModeChanged",
            "onPictureInPictureModeChanged : $isInPictureInPictureMode"
        )
        IxmeRio.logInternal("IxmeRioLogType.APP", "플레이어 윈도우 상태 : ${if (isInPictureInPictureMode) "pip" else "fullscreen"}")
        // Captured once, so both the event block above and the close check at the end use the same
        // state.
        val currentState = lifecycle.currentState
        if (currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // isPipMode changes only while the activity is STARTED. A change reported in any other
            // state leaves it as it was.
            isPipMode = isInPictureInPictureMode
            viewModel.onPIPModeChanged(isInPictureInPictureMode)
            // On leaving PiP with a landscape video and rotation enabled, the debounced task hands
            // orientation back to the sensor.
            if (!isInPictureInPictureMode && isRotationScreenEnabled() && viewModel.isLandscapeVideo()) {
                requestedOrientationTask(Unit)
            }
            if (isInPictureInPictureMode) {
                IxmeRio.sendEvent(
                    this,
                    "player_to_pip_mode",
                    IxmeRioLog.Feature.ACTION
                )
                viewModel.sendEventTrace(
                    "PLAYER_TO_PIP_MODE",
                    IxmeRioEvent.EventCategory.PIP,
                    IxmeRioEvent.EventType.USER,
                    ixmerioSessionId
                )
            } else {
                setSystemBarColor()
                IxmeRio.sendEvent(
                    this,
                    "pip_to_player_mode",
                    IxmeRioLog.Feature.ACTION
                )
                viewModel.sendEventTrace(
                    "PIP_TO_PLAYER_MODE",
                    IxmeRioEvent.EventCategory.PIP,
                    IxmeRioEvent.EventType.USER,
                    ixmerioSessionId
                )
                IxmeRioGlobalPreviewManager.hide(true)
            }
        }

        val isLandscapeVideo = viewModel.isLandscapeVideo()

        // Entering PiP fills the window with the video: a landscape video is stretched to full
        // size at the origin and the activity is forced to portrait. Dialogs and the page are
        // hidden, and the video is cropped to fill.
        if (isInPictureInPictureMode) {
            if (isLandscapeVideo) {
                setPlayerViewLayoutParamsForLandscape(FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ))
                setPlayerViewPositionForLandscape(0f, 0f)
                // Forcing portrait for a landscape video here matches the landscape ratio chosen
                // in setPipRatio, so the video fills the PiP window.
                setScreenOrientation(Orientation.PORTRAIT)
            }
            IxmeRio.closeDialogFragment()
            hideWebView()
            // The black background is dropped only while playing, so the poster behind can show
            // through at the edges.
            if (playerView.isPlaying()) playerView.setBackgroundColor(Color.TRANSPARENT)
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ScaleType.CENTER_CROP
            backgroundWebView.showPipMode()
        } else {
            // Leaving PiP puts back the landscape layout from the last setVideoPosition. Without a
            // cached layout the views stay full size.
            val layoutParams = landscapeLayoutParams
            if (isLandscapeVideo && layoutParams != null) {
                setPlayerViewLayoutParamsForLandscape(layoutParams)
            }

            // After 200 ms the poster is shown again and, for a landscape video with rotation
            // enabled, orientation follows the sensor.
            lifecycleScope.launch {
                delay(200)
                backgroundWebView.show(isTablet())
                if (isLandscapeVideo && isRotationScreenEnabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
            // The page fades back in and, while playing, the background is black again.
            showWebViewAnimation()
            if (playerView.isPlaying()) playerView.setBackgroundColor(Color.BLACK)
            // Leaving PiP while the activity is not started closes the player.
            if (!currentState.isAtLeast(Lifecycle.State.STARTED)) {
                close()
            }
        }
    }

    /**
     * Used only for log text. Any state outside the four listed maps to "STATE_UNKNOWN".
     */
    private fun playbackStateToString(playbackState: IxmeRioExoPlayer.State) = when (playbackState) {
        IxmeRioExoPlayer.State.STATE_BUFFERING -> "STATE_BUFFERING"
        IxmeRioExoPlayer.State.STATE_ENDED -> "STATE_ENDED"
        IxmeRioExoPlayer.State.STATE_IDLE -> "STATE_IDLE"
        IxmeRioExoPlayer.State.STATE_READY -> "STATE_READY"
        else -> "STATE_UNKNOWN"
    }

    /**
     * Both overloads for the host's share listener use shareCustomLock, so a second request while
     * a chooser is opening is dropped.
     */
    private fun showShareCustomDialog(url: String) {
        showShareSheet({
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }, null))
        }, shareCustomLock)
    }

    private fun showShareCustomDialog(shareIntent: Intent) {
        showShareSheet({
            startActivity(Intent.createChooser(shareIntent, null))
        }, shareCustomLock)
    }

    /**
     * getAndSet lets only one share sheet launch at a time. While either share lock is held,
     * onUserLeaveHint skips minimizing. The lock is released when the activity resumes after the
     * chooser, or at once if the launch fails.
     */
    private inline fun showShareSheet(crossinline invoke: () -> Unit, lockBoolean: AtomicBoolean) {
        // getAndSet returns the previous value, so a call made while the lock is already held
        // returns without launching anything.
        if (lockBoolean.getAndSet(true)) return
        // The launch runs in a lifecycle coroutine. On success the lock stays held until onResume
        // clears it.
        lifecycleScope.launch {
            try {
                invoke()
            } catch (e: Exception) {
                // On failure the lock is released before the exception is rethrown, so the next
                // share request can try again.
                lockBoolean.set(false)
                throw e
            }
        }
    }

    private fun getAdditionalSystemBarCorrection(): Int {
        val density = resources.displayMetrics.density
        val targetSdkVersion = applicationContext.applicationInfo.targetSdkVersion
        return if (isNavigationBarTransparentOrTranslucent() && targetSdkVersion <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (getSoftNavigationHeight() / density).toInt()
        } else if (isNavigationBarTransparentOrTranslucent()) {
            -(getDeviceStatusBarHeight() / density).toInt()
        } else {
            0
        }
    }

    /**
     * A bitmap is valid when more than 5% of the sampled pixels are not fully transparent.
     */
    private fun isBitmapValid(bitmap: Bitmap): Boolean {
        // A bitmap with no width or height is rejected before sampling.
        if (bitmap.width <= 0 || bitmap.height <= 0) return false
        // Samples about a 10x10 grid. For example, 1080x1920 gives steps of 108 and 192, so 100
        // samples, and the bitmap is valid when at least 6 are not fully transparent. A 5x5 bitmap
        // uses a step of 1 and checks all 25 pixels.
        val stepX = maxOf(1, bitmap.width / 10)
        val stepY = maxOf(1, bitmap.height / 10)
        val visibleCount: Int
        val sampleCount: Int
        try {
            val samples = (0 until bitmap.height step stepY).flatMap { y ->
                (0 until bitmap.width step stepX).map { x -> y to x }
            }
            // A sample counts as visible when its alpha is above 0. Any exception while reading
            // pixels makes the bitmap invalid.
            visibleCount = samples.count { (y, x) -> Color.alpha(bitmap.getPixel(x, y)) > 0 }
            sampleCount = samples.size
        } catch (e: Exception) {
            return false
        }
        // The comparison is strict: exactly 5 visible out of 100 samples is still invalid.
        return visibleCount.toFloat() / sampleCount > 0.05f
    }

    /**
     * Returns a cropped still image for the in-app preview transition, or null when the activity
     * is finishing or destroyed or no capture passes isBitmapValid. While paused or with the video
     * hidden it captures the poster view. Otherwise it tries the video's TextureView first and
     * then the player's own capture.
     */
    private suspend fun captureTransitionBitmap(activity: IxmeRioPlayerActivity): Bitmap? {
        // Checked first, so no capture is attempted on a finishing or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return null
        val textureView = activity.playerView.videoSurfaceView as? TextureView
        val isPlaying = activity.viewModel.isPlaying()
        val isPlayerViewShown =
            activity.playerView.visibility == View.VISIBLE && activity.playerView.isShown

        // Without playing, visible video the poster is captured instead. A poster that is hidden
        // or has no size gives null without any retry.
        if (!isPlaying || !isPlayerViewShown) {
            if (activity.backgroundWebView.visibility == View.VISIBLE &&
                activity.backgroundWebView.width > 0 &&
                activity.backgroundWebView.height > 0
            ) {
                // Each attempt captures the poster, crops it to the video band and validates it,
                // waiting 50 ms before the second and later attempts. The first valid bitmap is
                // returned.
                generateSequence(0) { it + 1 }.take(BITMAP_CAPTURE_MAX_ATTEMPTS).forEach { attempt ->
                    if (attempt > 0) delay(BITMAP_CAPTURE_RETRY_DELAY_MS)
                    val bitmap = activity.backgroundWebView.getBitmapFromView()
                        ?.let { cropBitmapForLandscapeVideo(it, activity) }
                        ?.takeIf { it.width > 0 && it.height > 0 && isBitmapValid(it) }
                    if (bitmap != null) return bitmap
                }
            }
            return null
        }

        // Read only when the video surface is a TextureView. Other surface types go straight to
        // the retry loop below.
        val textureBitmap = textureView?.bitmap
        if (textureBitmap != null && !textureBitmap.isRecycled &&
            textureBitmap.width > 0 && textureBitmap.height > 0
        ) {
            val cropped = cropBitmapForLandscapeVideo(textureBitmap, activity)
            // The copy is immutable, and ARGB_8888 is used when the cropped bitmap reports no
            // config.
            val copied = cropped.copy(cropped.config ?: Bitmap.Config.ARGB_8888, false)
            // createBitmap can return its source unchanged, so the crop is recycled only when it
            // is a separate bitmap. The texture bitmap is never recycled here.
            if (cropped != textureBitmap) {
                cropped.recycle()
            }
            if (copied != null && isBitmapValid(copied)) {
                return copied
            }
        }

        // Fallback when the texture frame is missing or fails validation: the player's
        // transition-frame capture, tried in the same 10-attempt loop.
        generateSequence(0) { it + 1 }.take(BITMAP_CAPTURE_MAX_ATTEMPTS).forEach { attempt ->
            if (attempt > 0) delay(BITMAP_CAPTURE_RETRY_DELAY_MS)
            val bitmap = activity.playerView.captureInAppPipTransitionFrame()
                ?.let { cropBitmapForLandscapeVideo(it, activity) }
                ?.takeIf { it.width > 0 && it.height > 0 && isBitmapValid(it) }
            if (bitmap != null) return bitmap
        }
        return null
    }

    /**
     * Crops the bitmap to the band the video takes up, using the ratio the view model reports. For
     * example, if calculateVideoHeight gives 608 and calculateCropStartY gives 700 for a 1080x2000
     * bitmap, the result is 1080x608 taken from row 700.
     */
    private fun cropBitmapForLandscapeVideo(bitmap: Bitmap, activity: IxmeRioPlayerActivity): Bitmap {
        return try {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            if (bitmapWidth <= 0 || bitmapHeight <= 0) return bitmap
            val videoHeight = calculateVideoHeight(
                viewModel.videoNumerator,
                viewModel.videoDenominator,
                bitmapWidth,
                bitmapHeight
            )
            // A video height that fills the whole bitmap, or that is not positive, means there is
            // nothing to crop, so the original is returned.
            if (videoHeight <= 0 || videoHeight >= bitmapHeight) return bitmap
            val cropStartY = calculateCropStartY(bitmapHeight, videoHeight)
            // Clamped so the crop cannot run past the bottom. With a start of 1500 in a 2000-row
            // bitmap, 608 would become 500.
            val finalHeight = videoHeight.coerceAtMost(bitmapHeight - cropStartY)
            if (finalHeight <= 0) return bitmap
            // Any exception from the crop returns the uncropped bitmap instead.
            Bitmap.createBitmap(bitmap, 0, cropStartY, bitmapWidth, finalHeight)
        } catch (e: Exception) {
            bitmap
        }
    }

    /**
     * Without a host screen for the preview there is nothing to animate into, so the host app is
     * brought forward and the player closes at once.
     */
    private fun animateToPreviewAndClose() {
        if (!IxmeRioGlobalPreviewManager.hasActiveHostActivity()) {
            activityManager.pullUpClientApp()
            closeInternal()
        } else {
            continueAnimateToPreview()
        }
    }

    /**
     * The height of the video band the preview scale is measured against. For a landscape video,
     * the area above the video's top edge is removed before the band height is worked out.
     */
    private fun calculateEffectiveActivityHeight(
        isLandscapeVideo: Boolean,
        activityWidth: Int,
        activityHeight: Int
    ): Int {
        val effectiveHeight = if (isLandscapeVideo) {
            activityHeight - getLandscapeVideoStartY().toInt()
        } else {
            activityHeight
        }
        return calculateVideoHeight(
            viewModel.videoNumerator,
            viewModel.videoDenominator,
            activityWidth,
            effectiveHeight
        )
    }

    /**
     * Shrinks the whole window onto the preview position and then closes. The preview then takes
     * over using the frame captured during the animation.
     */
    private fun continueAnimateToPreview() {
        // Preview options are restored first, so the size, margins and corner radius read below
        // are current.
        viewModel.restorePreviewOptions()
        val decorView = window?.decorView
        if (decorView == null) {
            closeAndShowGlobalPreview()
            return
        }
        val previewOptions = IxmeRio.getPreviewOptions()
        // Missing options, a missing decor view or a window wider than tall (the device is in
        // landscape) skip the animation and show the global preview directly.
        if (previewOptions == null) {
            closeAndShowGlobalPreview()
            return
        }
        val activityWidth = decorView.width
        val activityHeight = decorView.height
        if (activityWidth > activityHeight) {
            closeAndShowGlobalPreview()
            return
        }
        // Before the first layout the window has no size, so the method waits for a layout pass
        // and calls itself again once the decor view has one.
        if (activityWidth == 0 || activityHeight == 0) {
            // Waits for the first layout pass before starting the animation.
            val decorViewRef = WeakReference(decorView)
            val activityRef = WeakReference(this)
            // The listener holds the view and the activity through weak references, and it stops
            // if the activity has started finishing by the time layout arrives.
            val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val view = decorViewRef.get() ?: return
                    if (view.width == 0 || view.height == 0) return
                    decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val activity = activityRef.get() ?: return
                    if (activity.isFinishing || activity.isDestroyed) return
                    activity.continueAnimateToPreview()
                }
            }
            decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            return
        }

        val isLandscapeVideo = viewModel.isLandscapeVideo()
        val previewWidth = previewOptions.width
        val previewHeight = previewOptions.height
        val statusBarHeight = getDeviceStatusBarHeight()
        // The scale shrinks the video band, not the whole window, to the preview height. For
        // example, a 480 px preview and a 1920 px video band give 0.25.
        val scale = previewHeight.toFloat() /
                calculateEffectiveActivityHeight(isLandscapeVideo, activityWidth, activityHeight)
        // The notch height is used for bottom positions, and the status bar height stands in when
        // no notch is reported.
        val notchHeight = getDeviceNotchHeight().takeIf { it != 0 } ?: statusBarHeight
        // A position saved by the preview manager wins. Otherwise the configured corner and
        // margins decide.
        val (targetX, targetY) = IxmeRioGlobalPreviewManager.getSavedPosition()?.toFloatPair()
            ?: calculatePreviewTargetPosition(
                previewOptions.position,
                previewOptions,
                previewWidth,
                previewHeight,
                statusBarHeight,
                notchHeight
            )
        // The pivot is the video's top-left corner: x 0, and y at the landscape video start, below
        // an opaque status bar, or at 0. Scaling around that point keeps the video's corner fixed
        // while it shrinks.
        decorView.pivotX = 0f
        decorView.pivotY = when {
            isLandscapeVideo -> getLandscapeVideoStartY()
            !isStatusBarTransparentOrTranslucent() -> statusBarHeight.toFloat()
            else -> 0f
        }
        // Translating by target minus pivot moves that fixed corner exactly to the target. For
        // example, with the pivot at 63 px and a target of 1500, the view moves down 1437 px.
        val translationY = targetY - decorView.pivotY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clips the shrinking window to a rounded rectangle around the video band alone, so
            // the page and the empty areas around the video do not show during the move.
            decorView.clipToOutline = true
            decorView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val videoStartY = when {
                        isLandscapeVideo -> getLandscapeVideoStartY().toInt()
                        !isStatusBarTransparentOrTranslucent() -> statusBarHeight
                        else -> 0
                    }
                    setVideoOutline(outline, view, previewOptions.radius.toFloat(), videoStartY)
                }
            }
            playerView.transitionName = getString(R.string.ixmerio_player_transition_preview)
        }
        // Views without a size yet are measured and laid out at the window size, so the outline
        // and the frame capture work with real dimensions.
        ensureViewLayout(decorView, activityWidth, activityHeight)
        ensureViewLayout(playerView, activityWidth, activityHeight)
        animateToPreviewJob?.cancel()
        val activityRef = WeakReference(this)
        // The previous transition frame is cleared before a new capture starts, so a stale frame
        // is not shown if this capture fails.
        IxmeRio.clearInAppPipTransitionBitmap()
        // The capture runs alongside the animation. A null result leaves the transition frame
        // cleared.
        animateToPreviewJob = lifecycleScope.launch {
            val activity = activityRef.get() ?: return@launch
            val bitmap = activity.captureTransitionBitmap(activity) ?: return@launch
            IxmeRio.updateInAppPipTransitionBitmap(bitmap)
        }
        val decorViewRef = WeakReference(decorView)
        // Posted so the animation starts after the pending layout. It is skipped if the view or
        // activity has gone or the activity is finishing.
        decorView.post {
            val view = decorViewRef.get() ?: return@post
            val activity = activityRef.get() ?: return@post
            if (activity.isFinishing || activity.isDestroyed) return@post
            try {
                val animator = view.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationX(targetX)
                    .translationY(translationY)
                    .setDuration(PREVIEW_TRANSITION_ANIMATION_DURATION_MS)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction {
                        // The player closes when the animation ends. The animation's final state
                        // is the preview's size and position.
                        activityRef.get()
                            ?.takeIf { !it.isFinishing && !it.isDestroyed }
                            ?.closeInternal()
                    }
                    .withStartAction {
                        // The page is hidden when the animation starts, so only the video shrinks
                        // visibly.
                        activityRef.get()
                            ?.takeIf { !it.isFinishing && !it.isDestroyed }
                            ?.hideWebView()
                    }
                animator.start()
            } catch (e: Exception) {
                // If the animator cannot be built or started, the error is logged and the player
                // closes without the transition.
                errorIxmeRioLog(e)
                activityRef.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    ?.closeInternal()
            }
        }
    }

    /**
     * Shows the global preview without an animation and closes. A pending frame capture is
     * cancelled first so it cannot publish a bitmap after the close.
     */
    private fun closeAndShowGlobalPreview() {
        IxmeRio.onPipSwitchListener?.onSwitch()
        animateToPreviewJob?.cancel()
        animateToPreviewJob = null
        IxmeRioGlobalPreviewManager.show()
        closeInternal()
    }

    /**
     * Views that already have a size are left as they are. Otherwise an exact measure and layout
     * at the given size is forced.
     */
    private fun ensureViewLayout(view: View, width: Int, height: Int) {
        if (view.width <= 0 || view.height <= 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
    }

    /**
     * Returns the preview's top-left corner in pixels. For example, TOP_RIGHT with a usable width
     * of 1080, a 360-wide preview and a right margin of 24 gives x = 696.
     */
    private fun calculatePreviewTargetPosition(
        position: IxmeRioPreviewPositionConfig,
        previewData: IxmeRioPreviewData,
        previewWidth: Int,
        previewHeight: Int,
        statusBarHeight: Int,
        notchHeight: Int
    ): Pair<Float, Float> = when (position) {
        // Top positions start below the status bar plus the top margin.
        IxmeRioPreviewPositionConfig.TOP_LEFT ->
            previewData.marginLeft.toFloat() to
                    (statusBarHeight + previewData.marginTop).toFloat()

        IxmeRioPreviewPositionConfig.TOP_RIGHT ->
            (getUsableViewWidth() - previewWidth - previewData.marginRight).toFloat() to
                    (statusBarHeight + previewData.marginTop).toFloat()

        // Bottom positions add the notch height to the usable height before subtracting the
        // preview height and the bottom margin.
        IxmeRioPreviewPositionConfig.BOTTOM_LEFT ->
            previewData.marginLeft.toFloat() to
                    (getUsableViewHeight() - previewHeight + notchHeight - previewData.marginBottom).toFloat()

        IxmeRioPreviewPositionConfig.BOTTOM_RIGHT ->
            (getUsableViewWidth() - previewWidth - previewData.marginRight).toFloat() to
                    (getUsableViewHeight() - previewHeight + notchHeight - previewData.marginBottom).toFloat()
    }

    /**
     * The top edge of a landscape video in pixels: the player view's current y if it is positive,
     * then the saved landscapeVideoY converted with toPx, and 56 converted with toPx as the last
     * resort.
     */
    private fun getLandscapeVideoStartY(): Float = when {
        playerView.y > 0f -> playerView.y
        landscapeVideoY > 0 -> landscapeVideoY.toPx(this)
        else -> LANDSCAPE_VIDEO_TOP_TAB_BAR_HEIGHT_DP.toPx(this)
    }

    /**
     * Rounds only the video band when the video is shorter than the space below videoStartY.
     * Otherwise the outline covers the whole view. For example, a 608 px band in a 1900 px view
     * gives a rounded rectangle from videoStartY to videoStartY + 608.
     */
    private fun setVideoOutline(outline: Outline, view: View, radius: Float, videoStartY: Int = 0) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val videoHeight = calculateVideoHeight(
            viewModel.videoNumerator,
            viewModel.videoDenominator,
            view.width,
            view.height - videoStartY
        )
        // When the band fills or exceeds that space, the whole view is used, so a full-height
        // video is not clipped by videoStartY.
        if (videoHeight < view.height - videoStartY) {
            outline.setRoundRect(0, videoStartY, view.width, videoStartY + videoHeight, radius)
        } else {
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }

    private fun setScreenOrientation(orientation: Orientation) {
        setScreenOrientation(orientation.text)
    }

    /**
     * Reports the play position to the view model every 500 ms, and only while the player is
     * playing. Any earlier polling job is cancelled first, so only one runs at a time.
     */
    private fun startDurationCheck() {
        progressJob?.cancel()
        progressJob = lifecycleScope.launch {
            // The repeat count is only a bound. The loop stops when the job is cancelled, by
            // onStop, releasePlayer or the next start.
            repeat(Int.MAX_VALUE) {
                if (playerView.isPlaying()) {
                    // Milliseconds are converted to seconds, so 12500 ms is reported as 12.5.
                    viewModel.videoTimeUpdated(playerView.getCurrentPosition().toFloat() / 1000)
                }
                delay(500)
            }
        }
    }

    // No extra query parameter is added for tablets in portrait.
    private fun Uri.Builder.addKeepAspectOnTabletPortrait(): Uri.Builder = this

    /**
     * Adds "osType", "osVersion", "device" (the model) and "mccmnc" to the player URL.
     */
    private fun Uri.Builder.addDeviceInfo(): Uri.Builder {
        val osVersion = Build.VERSION.RELEASE
        val model = Build.MODEL
        val mccMnc = telephonyManager.mccMnc()
        log("deviceInfo", "osVersion=$osVersion, model=$model, mcc_mnc=$mccMnc")
        // appendQueryParameter adds a parameter even when one of the same name exists, and
        // getQueryParameter, as used in initializeViews, then sees the first occurrence.
        return this
            .appendQueryParameter("osType", "a")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("device", model)
            .appendQueryParameter("mccmnc", mccMnc)
    }

    private fun showProgressBar() {
        intent = intent.putExtra("webViewProgress", true)
        if (!getCanShowProgressBar()) return
        if (IxmeRio.animationImageDrawable != 0) {
            imageProgress.visibility = View.VISIBLE
            animationDrawable?.start()
        } else {
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Sets "webViewProgress" to false, so progress updates under 100 do not bring the indicator
     * back, then hides both indicator kinds.
     */
    private fun hideProgressBar() {
        intent = intent.putExtra("webViewProgress", false)
        progressBar.visibility = View.GONE
        imageProgress.visibility = View.GONE
        if (IxmeRio.animationImageDrawable != 0) {
            animationDrawable?.stop()
        }
    }

    /**
     * Applies the configured bar colors on Lollipop and later.
     */
    private fun setSystemBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = IxmeRio.systemBarColorData.statusBarColor
            window.navigationBarColor = IxmeRio.systemBarColorData.navigationBarColor
        }
        // A configured status bar color of 0 also applies setStatusBarTextColorLight.
        if (IxmeRio.systemBarColorData.statusBarColor == 0) {
            setStatusBarTextColorLight()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the handler check, so getCurrentInstance returns this activity even if it
        // finishes straight away.
        currentInstance = this
        log("onCreate")
        // The receiver is registered before the early-finish check, and onDestroy unregisters it
        // on every exit path.
        registerReceiver()
        // The volume observer's first callback regains audio focus unless mixing with other apps
        // and then unmutes. The second callback mutes only when the volume has reached 0. Both are
        // throttled.
        val observer = IxmeRioVolumeObserver(this, {
            if (!IxmeRio.isMixWithOthers()) {
                audioGainThrottle(Unit)
            }
            videoUnmutedThrottle(Unit)
        }, {
            videoMutedThrottle(Unit)
        })
        // Volume changes are observed through the system settings URI with descendants included.
        // onDestroy unregisters the observer.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        volumeObserver = observer
        setContentView(R.layout.activity_live_player_ixmerio)
        window.setBackgroundDrawableResource(R.drawable.bg_player_transparent_ixmerio)
        // Requests accessibility focus on the page view. checkAccessibility later reads the focus
        // result to tell the page whether a screen reader is in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !webView.isAccessibilityFocused) {
            webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
        }

        // Without a handler or query parameters the player cannot run, so the host app is brought
        // forward and the activity finishes.
        if (IxmeRio.handler == null || IxmeRio.queryParameters.isEmpty()) {
            Log.e("IxmeRio", "IxmeRio handler not set.")
            activityManager.pullUpClientApp()
            finish()
            return
        }

        IxmeRio.playerFragmentManager = supportFragmentManager
        // A frame handed over by the preview is shown over the player until the first video frame
        // renders. The scale type matches the one the video will use, and the bitmap is cleared
        // from IxmeRio so it is used once.
        IxmeRio.transitionBitmap?.let { bitmap ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = getString(R.string.ixmerio_player_transition_preview)
            }
            transitionImageView.visibility = View.VISIBLE
            transitionImageView.scaleType =
                if (!viewModel.isLandscapeVideo() && !isTablet() && IxmeRio.getResizeMode() != IxmeRioResizeMode.FIT) {
                    ScaleType.CENTER_CROP
                } else {
                    ScaleType.FIT_CENTER
                }
            transitionImageView.setImageBitmap(bitmap)
            playerView.setBackgroundColor(Color.TRANSPARENT)
            IxmeRio.clearTransitionBitmap()
        }
        // Previews are hidden without closing them, since the full-screen player now shows the
        // same stream.
        IxmeRio.hidePreviewPopup()
        IxmeRioGlobalPreviewManager.hide(false)
        IxmeRio.registerActivityListener()
        // Tints the indeterminate progress drawable when a progress color is configured, using a
        // BlendMode filter on Android Q and later.
        if (IxmeRio.progressColor != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                progressBar.progress.indeterminateDrawable.colorFilter =
                    BlendModeColorFilter(IxmeRio.progressColor, BlendMode.SRC_IN)
            } else {
                progressBar.progress.indeterminateDrawable.colorFilter =
                    PorterDuffColorFilter(IxmeRio.progressColor, PorterDuff.Mode.SRC_IN)
            }
        }
        setSystemBarColor()
        // The configured drawable is cast to AnimationDrawable, so it must be an animation-list
        // resource.
        if (IxmeRio.animationImageDrawable != 0) {
            imageProgress.background = ContextCompat.getDrawable(this, IxmeRio.animationImageDrawable)
            animationDrawable = imageProgress.background as AnimationDrawable
        }
        // Player focus changes are passed on to the view model unless IxmeRio mixes audio with
        // other apps.
        playerView.setOnAudioFocusChangeListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener {
            override fun onGain() {
                if (IxmeRio.isMixWithOthers()) return
                viewModel.gainAudioFocus(this@IxmeRioPlayerActivity)
            }

            override fun onLoss() {
                if (IxmeRio.isMixWithOthers()) return
                viewModel.lossAudioFocus(this@IxmeRioPlayerActivity)
            }
        })
        // Mute requests from the host reach both the page and the player volume, but only once a
        // live stream URL exists.
        IxmeRio.setOnAudioMuteListener(object : OnAudioMuteListener {
            override fun onMute() {
                if (!viewModel.isLiveStreamUrlEmpty()) {
                    webView.setVideoMute(true)
                    mute(true)
                }
            }

            override fun onUnmute() {
                if (!viewModel.isLiveStreamUrlEmpty()) {
                    webView.setVideoMute(false)
                    mute(false)
                }
            }
        })
        IxmeRio.setOnShareListener(object : OnShareListener {
            override fun onShare(url: String) {
                super.onShare(url)
                showShareCustomDialog(url)
            }

            override fun onShare(intent: Intent) {
                super.onShare(intent)
                showShareCustomDialog(intent)
            }
        })
        // After a host dialog closes, a landscape video gets its system UI back in step with the
        // current orientation.
        IxmeRio.setOnCustomDialogDismissListener {
            if (viewModel.isLandscapeVideo()) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showSystemUI()
                } else {
                    hideSystemUI()
                }
            }
        }
        initWebView(webView)
        // From Android 13 back presses go through this callback, and onBackPressed below calls
        // handleBackPressed directly on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    this@IxmeRioPlayerActivity.handleBackPressed()
                }
            })
        }
        // Marks the player as full screen. The PiP and full-mode live data below compare against
        // this status.
        IxmeRio.status = IxmeRio.Status.Full
        // The page URL is loaded before the view model's onCreate.
        initializeViews(intent)
        viewModel.onCreate()
        // FLAG_SECURE blocks screenshots and recording of the player window unless capture is
        // enabled in IxmeRio.
        if (!IxmeRio.isPlayerScreenCaptureEnabled()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        IxmeRio.sendEvent(
            this,
            "player_start",
            IxmeRioLog.Feature.ACTION,
            mapOf("type" to if (isPipMode) "pip" else "normal")
        )
        // The "ak" and "ck" values from the launch URL start the campaign lookup. If either is
        // absent or the URL does not parse, neither the preview options nor the metadata request
        // happen.
        val webUrl = intent?.getStringExtra(EXTRA_WEB_URL) ?: webView.url ?: ""
        if (webUrl.isNotEmpty()) {
            run {
                val uri = runCatching { Uri.parse(webUrl) }.getOrNull() ?: return@run
                val accessKey = uri.getQueryParameter("ak") ?: return@run
                val campaignKey = uri.getQueryParameter("ck") ?: return@run
                // The current mute state is stored with the preview options, so a later preview
                // can start with the same mute state.
                viewModel.savePreviewOptions(campaignKey, videoMuted == true)
                viewModel.getCampaignMetaData(accessKey, campaignKey)
            }
        }
        // These two live data are observed with observeForever and are not tied to the lifecycle,
        // so onDestroy removes them explicitly.
        IxmeRio.closeLiveData.observeForever(closeObserver)
        IxmeRio.changeUserLiveData.observeForever(changeUserObserver)
        IxmeRio.sendCommandMessageLiveData.observeForStatic(this) { data ->
            viewModel.sendCommandMessage(data.command, data.payload)
        }
        // Ignored when the status is already PIP, so repeated requests minimize once.
        IxmeRio.setPIPModeLiveData.observeForStatic(this) {
            if (IxmeRio.status != IxmeRio.Status.PIP) {
                IxmeRio.status = IxmeRio.Status.PIP
                minimize()
            }
        }
        // Brings the player forward with "enterFull". initializeViews returns early for such an
        // intent, so the page is not reloaded.
        IxmeRio.setFullModeLiveData.observeForStatic(this) {
            if (IxmeRio.status != IxmeRio.Status.Full) {
                IxmeRio.status = IxmeRio.Status.Full
                startActivity(Intent(this, IxmeRioPlayerActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("enterFull", true)
                })
            }
        }
        IxmeRioNetworkChecker.networkTypeLiveData.observeForStatic(this) {
            webView.onChangedNetworkCapability(it)
        }
        // Records the campaign id and type, then sends the show trace. Playback is configured only
        // when the metadata has a live URL, the orientation is not LANDSCAPE, and the URL differs
        // from the one already set.
        viewModel.campaignMetaDataLiveData.observe(this) { response ->
            val campaignConfig = viewModel.campaignConfig
            campaignConfig.campaignId = response.campaignId
            campaignConfig.activityType = response.activityType
            viewModel.sendEventTrace(
                "DETAIL_ON_SDK_PLAYER_SHOW",
                IxmeRioEvent.EventCategory.DETAIL_PLAYER,
                IxmeRioEvent.EventType.SYSTEM,
                ixmerioSessionId
            )
            // Without a live URL only the trace is sent. Landscape campaigns also stop here, and
            // their layout comes from the page instead.
            val liveUrl = response.liveUrl ?: return@observe
            if (response.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) return@observe
            // The same URL arriving twice does not restart playback or reset the layout.
            if (liveUrl != viewModel.liveStreamUrl) {
                setFixedPortrait()
                setStatusBarOption()
                setNavigationBarOption()
                response.videoAspectRatio?.let { setAspectRatio(it, false) }
                // Only a portrait campaign on a phone without FIT is cropped to fill. Any other
                // case letterboxes.
                if (response.orientation == IxmeRioPlayerLiveOrientation.PORTRAIT &&
                    !isTablet() &&
                    IxmeRio.getResizeMode() != IxmeRioResizeMode.FIT
                ) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                    errorImageView.scaleType = ScaleType.CENTER_CROP
                } else {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    errorImageView.scaleType = ScaleType.FIT_CENTER
                }
                viewModel.setLiveStreamUrl(liveUrl)
                hideProgressBar()
            }
        }
        // Network type changes are passed to the page through networkTypeLiveData above. onDestroy
        // unregisters this callback.
        IxmeRioNetworkChecker.registerDefaultNetworkCallback(this)
        viewModel.setLifecycleObserver(this)
        // Starts the one-second window during which getCanShowProgressBar returns false.
        onCreateTimeMillis = System.currentTimeMillis()
        // A saved PiP flag decides whether the page starts hidden. onRestoreInstanceState sets the
        // same flag again after onStart.
        isPipMode = savedInstanceState?.getBoolean(EXTRA_IS_PIP_MODE, false) ?: false
        if (isPipMode) {
            hideWebView()
        } else {
            showWebView()
        }
        IxmeRio.logInternal("APP Version", IxmeRio.getAppVersion().toString())
        IxmeRio.logInternal("SDK Version", IxmeRio.getSDKVersion().toString())
    }

    /**
     * If the configuration is already landscape, it hides the system UI and locks to sensor
     * landscape. It then starts an orientation listener that hands control back to the sensor once
     * the device is held in an orientation matching the current configuration.
     */
    override fun setLandscapeMode() {
        resources.configuration.orientation.let { newConfig ->
            when (newConfig) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    this@IxmeRioPlayerActivity.hideSystemUI()
                    setScreenOrientation(Orientation.LANDSCAPE)
                }

                else -> {}
            }
        }

        // The listener ignores readings unless the video is landscape.
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (!viewModel.isLandscapeVideo()) return

                // Maps degrees to quadrants: 45 to 134 gives 3, 135 to 224 gives 2, 225 to 314
                // gives 1, and everything else gives 0. That includes 315 to 44 and the -1
                // reported when the device lies flat.
                val currentOrientation = when (orientation) {
                    in 45..134 -> 3//ORIENTATION_LANDSCAPE_INVERSE
                    in 135..224 -> 2//ORIENTATION_PORTRAIT_INVERSE
                    in 225..314 -> 1//ORIENTATION_LANDSCAPE_NORMAL
                    else -> 0//ORIENTATION_PORTRAIT_NORMAL
                }

                // Requests the debounced orientation task only when the quadrant differs from the
                // last one that triggered it.
                val rotationTask = {
                    currentRotation = currentOrientation
                    if (preRotation != currentRotation) {
                        preRotation = currentRotation
                        requestedOrientationTask(Unit)
                    }
                }

                // A request is made only when the device quadrant matches the current
                // configuration. For example, forced to portrait while held upright (quadrant 0),
                // the lock returns to the sensor, so turning the device sideways can rotate the
                // screen again.
                when (resources.configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        if (currentOrientation == 0//ORIENTATION_PORTRAIT_NORMAL
                            || currentOrientation == 2//ORIENTATION_PORTRAIT_INVERSE
                        ) {
                            rotationTask()
                        }
                    }
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        if (currentOrientation == 1// ORIENTATION_LANDSCAPE_NORMAL
                            || currentOrientation == 3//ORIENTATION_LANDSCAPE_INVERSE
                        ) {
                            rotationTask()
                        }
                    }
                }
            }
        }
        // Enabled only when the sensor can report orientation. onPause disables it and onResume
        // enables it again.
        orientationListener?.let {
            if (it.canDetectOrientation()) {
                it.enable()
            }
        }
    }

    /**
     * For landscape videos, the system UI and orientation lock follow the new orientation, the
     * chat dialog closes and the margins are resent for the new rotation. Only portrait videos
     * outside PiP run initializeViews again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // In PiP the orientation is not locked again, because the PiP window's orientation was
        // forced on entry.
        if (viewModel.isLandscapeVideo()) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    hideSystemUI()
                    if (!isPipMode) {
                        setScreenOrientation(Orientation.LANDSCAPE)
                    }
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (!isPipMode) {
                        setScreenOrientation(Orientation.PORTRAIT)
                    }
                    showSystemUI()
                }
                else -> {}
            }
            // The chat dialog is dismissed on each rotation of a landscape video, so it is not
            // left laid out for the old orientation.
            chatInputDialog.dismiss()
            sendSafeAreaOnRotationChanged(getRotation())
        }
        // PiP and landscape videos stop here, so only portrait videos outside PiP reach
        // initializeViews.
        if (isPipMode || viewModel.isLandscapeVideo()) return

        initializeViews(intent)
    }

    /**
     * A new launch replaces the intent, reloads the page if the URL changed, hides the global
     * preview and resets the landscape layout.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log("onNewIntent")

        // setIntent comes first because initializeViews, and the chrome client's progress flag,
        // read the activity's own intent.
        setIntent(intent)
        initializeViews(intent)
        // The preview is hidden without closing, since this player is in front again.
        IxmeRioGlobalPreviewManager.hide(false)
        resetInternalProperty()
    }

    /**
     * Puts the video, poster and error frame back to full size at the origin and drops the cached
     * landscape layout, so leaving PiP later does not restore an old layout.
     */
    override fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        setPlayerViewPositionForLandscape(0f, 0f)
        landscapeLayoutParams = null
        setResizeMode()
    }

    /**
     * A hidden status bar takes precedence over a transparent one. With neither setting, nothing
     * changes.
     */
    override fun setStatusBarOption() {
        when {
            !IxmeRio.isVisibleStatusBar() -> this@IxmeRioPlayerActivity.hideStatusBar()
            IxmeRio.isTransparentStatusBar() -> this@IxmeRioPlayerActivity.makeStatusBarTransparent()
        }
    }

    override fun setNavigationBarOption() {
        if (IxmeRio.isTransparentNavigationBar()) {
            this@IxmeRioPlayerActivity.makeNavigationBarTransparent()
        }
    }

    /**
     * Both reset methods show all system bars, so resetting one also restores the other.
     */
    override fun resetStatusBarOption() {
        this@IxmeRioPlayerActivity.showSystemBars()
    }

    override fun resetNavigationBarOption() {
        this@IxmeRioPlayerActivity.showSystemBars()
    }

    /**
     * Restarts position polling if onStop cancelled it.
     */
    override fun onStart() {
        super.onStart()
        log("onStart")

        if (isResumeProgressJob) {
            startDurationCheck()
            isResumeProgressJob = false
        }

        viewModel.onStart()
        checkAccessibility()
    }

    /**
     * Returning from a share chooser releases both locks, and the page fades back in unless in
     * PiP.
     */
    override fun onResume() {
        super.onResume()
        log("onResume")
        // The locks are released here rather than when the chooser opens, so onUserLeaveHint does
        // not minimize while the chooser covers the player.
        shareLock.set(false)
        shareCustomLock.set(false)
        // Clears the preview's transition flag once the full-screen player is in front.
        IxmeRioBasePreview.transitioningToFullscreen = false

        // Only a hidden page is faded in, so a visible page is not restarted from transparent.
        if (!isPipMode && webView.visibility != View.VISIBLE) {
            showWebViewAnimation()
        }

        orientationListener?.let {
            if (it.canDetectOrientation()) {
                it.enable()
            }
        }

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this@IxmeRioPlayerActivity.hideSystemUI()
        }
    }

    /**
     * Requests accessibility focus on the page view and reports the resulting focus state to the
     * page as SET_USE_SCREEN_READER. Before Lollipop it always reports false.
     */
    override fun checkAccessibility() {
        val useScreenReader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!webView.isAccessibilityFocused) {
                webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
            // The value sent is the focus state after the request, not whether the request was
            // made.
            webView.isAccessibilityFocused
        } else false
        viewModel.sendCommandMessage(
            "SET_USE_SCREEN_READER",
            mapOf("useScreenReader" to useScreenReader)
        )
    }

    /**
     * The orientation listener is disabled while paused, so sensor readings are not handled in the
     * background.
     */
    override fun onPause() {
        super.onPause()

        log("onPause")

        orientationListener?.disable()
    }

    /**
     * Stops position polling while stopped and marks it for onStart to restart.
     */
    override fun onStop() {
        super.onStop()
        log("onStop")

        // Polling is marked for restart only if the job was still active. A job that had ended
        // stays stopped.
        progressJob?.let { job ->
            if (job.isActive) {
                isResumeProgressJob = true
                job.cancel()
            }
        }

        viewModel.onStop()
    }

    /**
     * Undoes everything registered in onCreate, releases the view model and IxmeRio, and sends the
     * close events.
     */
    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")

        // Cleared again here because an activity ended without close, such as by the system, has
        // not cleared it.
        currentInstance = null

        // A player destroyed while in OS PiP also removes the global preview.
        if (isPipMode && IxmeRio.status == IxmeRio.Status.PIP) {
            IxmeRioGlobalPreviewManager.hide(true)
        }
        // Observers added with observeForever keep firing after destroy unless they are removed
        // here.
        IxmeRio.closeLiveData.removeObserver(closeObserver)
        IxmeRio.changeUserLiveData.removeObserver(changeUserObserver)
        unregisterReceiver(systemReceiver)
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        volumeObserver?.let { contentResolver.unregisterContentObserver(it) }
        IxmeRio.setOnAudioMuteListener(null)
        IxmeRio.setOnShareListener(null)
        IxmeRio.setOnCustomDialogDismissListener(null)

        IxmeRioNetworkChecker.unregisterNetworkCallback(this)

        // The view model is destroyed before IxmeRio.release and before the final events are sent.
        viewModel.destroy()
        animateToPreviewJob?.cancel()
        animateToPreviewJob = null
        IxmeRio.unregisterActivityListener()

        IxmeRio.release()
        IxmeRioPreview.resetTransitioningFlag()

        IxmeRio.sendEvent(
            this,
            "player_close",
            IxmeRioLog.Feature.ACTION,
            mapOf("type" to (if (isPipMode) "pip" else "normal")),
        )
        // The dismiss trace is sent only if campaign metadata arrived and set a campaign id.
        if (viewModel.campaignConfig.campaignId != null) {
            viewModel.sendEventTrace(
                "DETAIL_ON_SDK_PLAYER_DISMISS",
                IxmeRioEvent.EventCategory.DETAIL_PLAYER,
                IxmeRioEvent.EventType.SYSTEM,
                ixmerioSessionId
            )
        }
    }

    /**
     * From Android 13, super dispatches to the callback registered in onCreate. Older versions
     * call handleBackPressed directly.
     */
    override fun onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.onBackPressed()
        } else {
            handleBackPressed()
        }
    }

    /**
     * Called when the user leaves for another app, for example with the Home button. Minimizing
     * here keeps the video playing in the preview or in PiP.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        log("onUserLeaveHint")
        // A share chooser also makes the user leave, so minimizing is skipped while either share
        // lock is held.
        if (shareLock.get() || shareCustomLock.get()) {
            return
        }

        if (IxmeRio.isEnabledPictureInPictureMode()) {
            minimize()
        }
    }

    /**
     * Reads the Picture-in-Picture app-op for this app's uid and package. Only MODE_ALLOWED
     * counts, and anything below Android O returns false.
     */
    override fun isAllowedPip(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android Q and later use the uid-checked variant of the same query, and older
            // versions use the deprecated one.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName)
            } else {
                @Suppress("DEPRECATION")
                appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName)
            }
            return mode == AppOpsManager.MODE_ALLOWED
        }
        return false
    }

    /**
     * Every call to finish goes through close, so the closing status is reported and the preview
     * is hidden. That includes the early exit in onCreate and back presses.
     */
    override fun finish() {
        log("finish")
        close()
    }

    /**
     * Applies the ratio to the poster view and shows it at the tablet or phone size.
     */
    override fun setAspectRatio(ratio: String, isLandscape: Boolean) {
        backgroundWebView.setAspectRatio(ratio, isLandscape)
        backgroundWebView.show(isTablet())
    }

    /**
     * A null URL leaves the poster unchanged. A poster shown before any stream is set also clears
     * the player background so the poster shows through.
     */
    override fun showPosterImage(url: String?, isHidePlayerView: Boolean) {
        if (url != null) {
            backgroundWebView.setImage(url, viewModel.isLandscapeVideo())
            backgroundWebView.show(isTablet())
            if (isHidePlayerView) {
                errorImageView.visibility = View.INVISIBLE
            }
            // The player background is cleared only while there is no live stream URL.
            if (viewModel.isLiveStreamUrlEmpty()) playerView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Null arguments leave that part of the dialog unchanged.
     */
    override fun setChatInputViewInfo(hint: String?, btnText: String?, maxLength: Int?) {
        hint?.let { chatInputDialog.setHint(it) }
        btnText?.let { chatInputDialog.setSendBtnText(it) }
        maxLength?.let { chatInputDialog.setMaxLength(it) }
    }

    /**
     * Page share requests use shareLock, separate from the host's share listener. The subject is
     * the campaign title, which may be null.
     */
    override fun showShareSheet(data: IxmeRioPlayerShareData) {
        showShareSheet({
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, data.campaign?.title)
                putExtra(Intent.EXTRA_TEXT, data.url)
            }, null))
        }, shareLock)
    }

    /**
     * Shows the chat input sized for the video orientation. The dismiss listener is set again on
     * each show.
     */
    override fun showChatInputView() {
        chatInputDialog.setLandscapeVideo(viewModel.isLandscapeVideo())
        chatInputDialog.show()
        // On dismiss, the view model learns the keyboard closed, and a landscape video gets its
        // system UI back for the current orientation.
        chatInputDialog.setOnDismissListener {
            viewModel.onKeyboardHide()
            if (viewModel.isLandscapeVideo()) {
                when (resources.configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        showSystemUI()
                    }
                    else -> {
                        this@IxmeRioPlayerActivity.hideSystemUI()
                    }
                }
            }
        }
    }

    override fun clearChatInput() {
        chatInputDialog.clear()
    }

    /**
     * Requests from the page and other skip requests both minimize the same way. isCalledByWeb
     * does not change the behaviour.
     */
    override fun enterPIP(isCalledByWeb: Boolean) {
        minimize()
    }

    override fun enterPipOrSkip() {
        minimize()
    }

    /**
     * Builds the player with the view model's quality and buffer settings, attaches the state and
     * error listeners and starts position polling. resetPlayer calls it after releasing any
     * existing player.
     */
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
        log("initializePlayer", "")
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
        // Keeps the job that captures a paused frame, so a new pause or a resume can cancel an
        // older capture.
        playerView.addListener(object : IxmeRioExoPlayer.Listener() {
            private var errorBitmapJob: Job? = null
            // The first rendered frame fades out the handed-over transition image after 300 ms and
            // frees its bitmap. It also turns the background black and clears the preview's
            // transition flag.
            override fun onRenderedFirstFrame() {
                debugIxmeRioLog("onRenderedFirstFrame")

                // Only a visible transition image is faded, so a player started without a preview
                // frame skips this step.
                if (transitionImageView.visibility == View.VISIBLE) {
                    transitionImageView.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@IxmeRioPlayerActivity, R.anim.ixmerio_fade_out
                        ).apply {
                            startOffset = 300
                            setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation?) {
                                }

                                override fun onAnimationEnd(animation: Animation?) {
                                    transitionImageView.visibility = View.GONE
                                    transitionImageView.setImageBitmap(null)
                                }

                                override fun onAnimationRepeat(animation: Animation?) {
                                }
                            })
                        }
                    )
                }

                playerView.setBackgroundColor(Color.BLACK)
                IxmeRioPreview.resetTransitioningFlag()
            }

            // The view model gets every state first. Audio focus is handled here only when not
            // mixing with other apps.
            override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                debugIxmeRioLog("onPlaybackStateChanged : ${playbackStateToString(state)}")
                viewModel.onPlaybackStateChanged(state)

                if (IxmeRio.isMixWithOthers()) return

                // READY gains audio focus, and IDLE or ENDED release it. Buffering keeps the
                // current focus.
                when (state) {
                    IxmeRioExoPlayer.State.STATE_READY -> {
                        playerView.gainAudio()
                    }
                    IxmeRioExoPlayer.State.STATE_IDLE, IxmeRioExoPlayer.State.STATE_ENDED -> {
                        playerView.releaseAudio()
                    }
                    IxmeRioExoPlayer.State.STATE_BUFFERING -> {}
                    else -> {}
                }
            }

            // While playing, the error frame is hidden. When playback stops with a stream set, the
            // current frame is grabbed and shown as a still image over the player.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                viewModel.onIsPlayingChanged(isPlaying)
                if (isPlaying) {
                    errorBitmapJob?.cancel()
                    errorImageView.visibility = View.INVISIBLE
                } else {
                    // Without a live stream URL there is no frame worth showing, so nothing is
                    // captured.
                    if (viewModel.isLiveStreamUrlEmpty()) return
                    errorBitmapJob?.cancel()
                    // An earlier capture still running is cancelled, so only the latest pause sets
                    // the image. A recycled bitmap is not shown.
                    errorBitmapJob = lifecycleScope.launch {
                        playerView.getCurrentFrame()?.let { bitmap ->
                            if (bitmap.isRecycled) return@launch
                            errorImageView.setImageBitmap(bitmap)
                            errorImageView.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                viewModel.onPlayerError()
            }

            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
            ) {
                viewModel.onPlayWhenReadyChanged(
                    this@IxmeRioPlayerActivity, playWhenReady, reason
                )
            }

            override fun onMetadata(jsonObject: JSONObject?) {
                jsonObject?.let {
                    viewModel.metadataUpdated(it.toString())
                }
            }
        })
        // Reacts to HTTP response codes of the stream requests.
        playerView.ixmeRioExoEventListener = object : IxmeRioExoPlayer.IxmeRioExoEventListener {
            override fun onResponseCode(code: Int) {
                // A 404 while the duration is still negative (not yet known) hides the video and
                // shows the poster.
                if ((code == 404) && playerView.getDuration() < 0) {
                    hidePlayerView()
                }

                // Every code outside 200 to 299 is reported with the stream URL. For example, 404
                // both hides the player and reports, while 503 only reports.
                if (code !in 200..299) {
                    viewModel.onVideoError(
                        mapOf("liveUrl" to viewModel.liveStreamUrl, "reason" to code.toString())
                    )
                }
            }
        }
        // Polling starts with the new player.
        startDurationCheck()
    }

    override fun initializeWeb() {
        // Intentional no-op
    }

    override fun seekTo(positionMs: Long) {
        playerView.seekTo(positionMs)
    }

    private val isStartedAnimation = AtomicBoolean(false)

    /**
     * Starts loading a stream URL. The fade-in runs on the first call only.
     */
    override fun prepareVideo(url: String?) {
        log("prepareVideo", url ?: "")

        // Only animate on the first prepareVideo() call.
        if (!isStartedAnimation.getAndSet(true)) {
            // The fade starts after 300 ms and lasts 600 ms for portrait phone videos in FIT mode,
            // otherwise 300 ms.
            playerView.run {
                clearAnimation()
                val anim = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in).apply {
                    duration = if (!viewModel.isLandscapeVideo() && isTablet().not() && IxmeRio.getResizeMode() == IxmeRioResizeMode.FIT) 600 else 300
                    startOffset = 300
                }
                startAnimation(anim)
            }
        }

        // The network header values are appended as query parameters. When that yields null,
        // nothing is prepared.
        playerView.prepareVideo(
            url.appendQueryParameters(IxmeRioCommonNetwork.header) ?: return
        )
    }

    override fun isPlaying() = playerView.isPlaying()

    /**
     * Reads the mute getter, so an unset state falls back to the start setting or the current
     * volume.
     */
    override fun isMuted() = videoMuted == true

    override fun playVideo() {
        playerView.playVideo()
        log("playVideo", "하드웨어 가속 : ${playerView.isHardwareAccelerated}")
    }

    override fun pauseVideo() {
        playerView.pauseVideo()
    }

    override fun stopVideo() {
        playerView.stopVideo()
    }

    /**
     * Polling stops together with the player, so the view model gets no positions from a released
     * player.
     */
    override fun releasePlayer() {
        log("releasePlayer", "")
        progressJob?.cancel()
        playerView.releasePlayer()
    }

    /**
     * Rebuilds the player from the view model's configuration. It does nothing until that
     * configuration exists.
     */
    override fun resetPlayer() {
        // Nothing happens before the view model has its configuration, because the settings read
        // below would not be ready.
        if (!viewModel.isInitConfiguration()) return
        if (isPlayerInit()) releasePlayer()
        // Caching is on only for a cached replay in replay mode. A null replay mode counts as off.
        initializePlayer(
            if (viewModel.isReplayCached() && viewModel.isReplayMode() == true) true else false,
            viewModel.handleAudioFocus,
            viewModel.minDurationForQualityIncreaseMs,
            viewModel.maxDurationForQualityDecreaseMs,
            viewModel.minDurationToRetainAfterDiscardMs,
            viewModel.bandwidthFraction,
            viewModel.bufferedFractionToLiveEdgeForQualityIncrease,
            viewModel.minBufferMs,
            viewModel.maxBufferMs,
            viewModel.bufferForPlaybackMs,
            viewModel.bufferForPlaybackAfterRebufferMs
        )
    }

    /**
     * 비디오 총 길이를 ms 단위로 반환.
     *
     * @return Long 총 동영상 길이(ms) 반환
     */
    override fun duration() = playerView.getDuration()

    override fun setPlaybackSpeed(rate: Float) {
        playerView.setPlaybackSpeed(rate)
    }

    /**
     * Clears the static instance and reports CLOSING with the current PiP state before ending the
     * activity. The preview is hidden after that.
     */
    override fun close() {
        currentInstance = null
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CLOSING)
        closeInternal()
        IxmeRioGlobalPreviewManager.hide(true)
    }

    /**
     * Ends the activity without the close bookkeeping. The animation path and
     * closeAndShowGlobalPreview use it directly.
     */
    override fun closeInternal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes the whole task as well, since intent() launches the player as its own
            // document task.
            finishAndRemoveTask()
        } else super.finish()
        // No exit animation is played, so the preview can take over without a visible transition.
        overridePendingTransition(0, 0)
    }
    override fun isChatInputViewShown() = chatInputDialog.isShowing

    override fun deviceMute() {
        playerView.setDeviceMuted(true)
    }

    /**
     * Builds PiP parameters from the ratio, with a source rectangle cut from the visible video, or
     * from the poster when the video is hidden. It either enters PiP or only updates the
     * parameters, and reports a failed entry to the view model.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun setAspectRatio(numerator: Int, denominator: Int, withEnterOsPip: Boolean) {
        try {
            // The visible rectangle of the video, or of the poster when the video is not shown, is
            // narrowed to the requested ratio by getSourceRectHint.
            val sourceRectHint = (if (playerView.isShown) playerView.globalVisibleRect else {
                Rect().also {
                    backgroundWebView.getGlobalVisibleRect(it)
                }
            }).getSourceRectHint(numerator, denominator)
            val params = PictureInPictureParams.Builder().apply {
                // Seamless resizing is turned off on Android S and later, where the option exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setSeamlessResizeEnabled(false)
                }
                setAspectRatio(Rational(numerator, denominator))
                setSourceRectHint(sourceRectHint)
            }.build()
            // Before Android 13 the parameters are also set after a PiP entry. From Android 13 a
            // requested entry returns right after entering.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (withEnterOsPip && !enterPictureInPictureMode(params)) {
                    viewModel.onPipTransitionFailed()
                }
            } else if (withEnterOsPip) {
                // A refused entry, including one refused by the override below when PiP is
                // disabled, is reported as a failed transition.
                if (!enterPictureInPictureMode(params)) {
                    viewModel.onPipTransitionFailed()
                }
                return
            }

            // Reached when no entry was requested, or before Android 13 after one, so the
            // parameters are kept current while in PiP.
            setPictureInPictureParams(params)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            // Any exception counts as a failed transition only when an entry was requested.
            if (withEnterOsPip) {
                viewModel.onPipTransitionFailed()
            }
        }
    }


    /**
     * Narrows this rectangle in place to the requested ratio around its centre and returns the
     * same instance. For example, 1080x1920 with 16:9: 1080 / 16 * 9 = 603 is less than 1920, so
     * the height is cut to the band from 659 to 1261.
     */
    private fun Rect.getSourceRectHint(numerator: Int, denominator: Int): Rect {
        val left = this.left
        val trueWidth = right - left
        val trueHeight = bottom - top
        // Integer division runs before the multiplication, so 1080 / 16 gives 67, not 67.5. A zero
        // numerator throws, and the caller's catch turns that into a failed transition.
        val pipObjectWidth = trueWidth / numerator * denominator
        val pipObjectHeight = trueHeight * numerator / denominator
        // For 1080x1920 with 9:16, the width-based value is 1920, which is not less than the
        // height, so the sides are cut by 540 on each side of the centre x of 540, which leaves
        // the rectangle unchanged.
        if (trueHeight > pipObjectWidth) {
            // top, bottom cutting
            (pipObjectWidth / 2).let { cuttingPixel ->
                this.set(
                    left,
                    exactCenterY().toInt() - cuttingPixel,
                    right,
                    exactCenterY().toInt() + cuttingPixel
                )
            }
        } else {
            // left, right cutting
            (pipObjectHeight / 2).let { cuttingPixel ->
                this.set(
                    exactCenterX().toInt() - cuttingPixel,
                    top,
                    exactCenterX().toInt() + cuttingPixel,
                    bottom
                )
            }
        }
        return this
    }

    /**
     * Every PiP entry from this activity is refused with false when PiP is turned off in IxmeRio.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        return if (IxmeRio.isEnabledPictureInPictureMode()) {
            super.enterPictureInPictureMode(params)
        } else {
            false
        }
    }

    /**
     * The video and the poster swap visibility, so only one of them shows.
     */
    override fun showPlayerView() {
        playerView.visibility = View.VISIBLE
        backgroundWebView.visibility = View.INVISIBLE
    }

    /**
     * The error frame is hidden together with the video, so no old still image stays over the
     * poster.
     */
    override fun hidePlayerView() {
        errorImageView.visibility = View.INVISIBLE
        playerView.visibility = View.INVISIBLE
        backgroundWebView.visibility = View.VISIBLE
    }

    /**
     * The result of bringing the host app forward is passed to the callback, if one is given.
     */
    override fun moveToFront(onComplete: ((Boolean) -> Unit)?) {
        activityManager.pullUpClientApp().run {
            onComplete?.invoke(this)
        }
    }

    /**
     * Places the video at a rectangle given by the page, converted with toPx, and caches it for
     * restoring after PiP. Calls during PiP are ignored so the full-size PiP layout stays.
     */
    override fun setVideoPosition(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        isCenterCrop: Boolean
    ) {
        // Ignored in PiP, because handlePictureInPictureModeChanged stretches the video to fill
        // the PiP window.
        if (isPipMode) {
            return
        }

        debugIxmeRioLog("setVideoPosition = ($x, $y, $width, $height, $isCenterCrop)")
        if (isCenterCrop) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ScaleType.CENTER_CROP
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ScaleType.FIT_CENTER
        }
        // Kept so getLandscapeVideoStartY can use y, converted with toPx, when the player view's
        // own y is not positive.
        landscapeVideoX = x
        landscapeVideoY = y

        // Width, height and position are converted with toPx. For example, at a density of 3 a y
        // of 56 becomes 168 px.
        val layoutParams = FrameLayout.LayoutParams(
            width.toPx(this).toInt(), height.toPx(this).toInt()
        )
        setPlayerViewLayoutParamsForLandscape(layoutParams)
        setPlayerViewPositionForLandscape(x.toPx(this), y.toPx(this))
        landscapeLayoutParams = layoutParams
    }

    /**
     * UNKNOWN has no text, and setScreenOrientation treats anything other than "LANDSCAPE" as
     * portrait, so UNKNOWN also ends up portrait.
     */
    private enum class Orientation(val text: String?) {
        LANDSCAPE("LANDSCAPE"), PORTRAIT("PORTRAIT"), UNKNOWN(null),
    }

    /**
     * Only an exact "LANDSCAPE" goes to sensor landscape, with content under the cutout's short
     * edges, a fullscreen flag and hidden system UI. Anything else, null included, clears those
     * and locks to sensor portrait when rotation is enabled, or leaves the orientation unspecified
     * otherwise.
     */
    override fun setScreenOrientation(orientation: String?) {
        debugIxmeRioLog("setScreenOrientation - $orientation")
        // The comparison is case-sensitive, so "landscape" is handled as portrait.
        val requestedOrientationState = if (orientation == Orientation.LANDSCAPE.text) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            hideSystemUI()
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            // The portrait branch also undoes the cutout mode and fullscreen flag that the
            // landscape branch set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            showSystemUI()
            if (isRotationScreenEnabled()) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        requestedOrientation = requestedOrientationState
    }

    /**
     * Locks to portrait regardless of the rotation setting and sends the margins for rotation 0.
     */
    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        sendSafeAreaOnRotationChanged(0)
        showSystemUI()
    }

    /**
     * Expanded lets the page pinch between fit and crop. Collapsed forces fit. The call is ignored
     * in PiP and in portrait.
     */
    override fun setVideoExpanded(isExpanded: Boolean) {
        if (this@IxmeRioPlayerActivity.isPipMode) {
            return
        }

        // In portrait the resize mode and pinching stay as they are.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return
        }

        webView.setCanPinchInOut(isExpanded)
        // The video is cropped only when it is expanded and the page is not in fit mode. Otherwise
        // it is letterboxed.
        if (!isExpanded || webView.isResizeModeFit()) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ScaleType.FIT_CENTER
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ScaleType.CENTER_CROP
        }
        sendSafeAreaOnRotationChanged(getRotation())
    }

    /**
     * Sends the page the margins to keep clear for a rotation quadrant from 0 to 3, together with
     * the angle. Quadrants 1 and 3 put the notch height on the side the notch faces, and other
     * values send nothing.
     */
    override fun sendSafeAreaOnRotationChanged(rotation: Int) {

        // The quadrant becomes degrees: 1 gives 90 and 3 gives 270.
        val rotationDegree =
            rotation * 90

        // Quadrants 0 and 2 produce a top and bottom pair, sent as the second and fourth margins
        // after the branch.
        val (statusBarPadding, navigationBarPadding) = when (rotation) {
            0 -> {
                // The top margin is the status bar height only in portrait with a transparent or
                // translucent bar. For example, a 24 dp status bar gives 24, and an opaque bar
                // gives 0.
                val topPadding =
                    if ((isStatusBarTransparentOrTranslucent() || isNavigationBarTransparentOrTranslucent()) &&
                        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    ) getStatusBarHeight() else 0
                // The bottom margin is the navigation bar height plus getTaskBarPadding when the
                // navigation bar is transparent. For example, a 48 dp bar with the task bar closed
                // gives 48.
                val bottomPadding =
                    if (IxmeRio.isTransparentNavigationBar() || isNavigationBarTransparentOrTranslucent()) {
                        getNavigationHeight() + getTaskBarPadding()
                    } else 0
                topPadding to bottomPadding
            }
            // Landscape with the notch on one side: the notch height goes first and the call
            // returns here.
            1 -> {
                viewModel.setSafeAreaMargin(
                    getNotchHeight(), 0, 0, 0, rotationDegree
                )
                return
            }
            // Upside down, the bottom margin is the status bar height, but only in a portrait
            // configuration with the status bar hidden or transparent. Otherwise it is 0.
            2 -> 0 to if (IxmeRio.isVisibleStatusBar() && !IxmeRio.isTransparentStatusBar() || resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) 0 else getStatusBarHeight()
            // The inverse landscape case puts the notch height third and returns.
            3 -> {
                viewModel.setSafeAreaMargin(
                    0, 0, getNotchHeight(), 0, rotationDegree
                )
                return
            }
            else -> return
        }

        viewModel.setSafeAreaMargin(0, statusBarPadding, 0, navigationBarPadding, rotationDegree)
    }

    /**
     * Goes through the videoMuted setter, which changes the player volume and sends the mute
     * event.
     */
    override fun mute(isMuted: Boolean) {
        videoMuted = isMuted
    }

    override fun gainAudio() {
        if (!IxmeRio.isMixWithOthers()) {
            playerView.gainAudio()
        }
    }

    override fun isPlayerInit() = playerView.isInitPlayer()

    /**
     * Saves the PiP flag so a recreated activity knows whether to start with the page hidden.
     */
    @Suppress("DEPRECATION")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_IS_PIP_MODE, isPipMode)
    }

    @Suppress("DEPRECATION")
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The restored flag is applied after onStart and replaces the value read in onCreate with
        // the same saved value.
        isPipMode = savedInstanceState.getBoolean(EXTRA_IS_PIP_MODE, false)
    }
}
