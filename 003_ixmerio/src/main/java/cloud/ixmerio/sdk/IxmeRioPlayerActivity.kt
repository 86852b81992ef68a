/*
 * Runs a full-screen video player that stacks a native player view under a web page, with poster,
 * transition and error images layered around it. IxmeRioPlayerViewModel is driven by the page and
 * calls back into this activity through IxmeRioPlayerViewModelListener to prepare, play, resize,
 * rotate or minimize the video. The activity sends player events, playback position, audio and
 * call state back to the view model. onCreate proceeds only when IxmeRio has a handler and query
 * parameters, and then installs global listeners and LiveData observers that onDestroy removes
 * again. Picture-in-picture, orientation and safe-area margins are coordinated through shared
 * fields such as isPipMode and landscapeLayoutParams.
 */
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
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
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
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.*
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkType
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.*
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.PosterImageView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most overrides below are callbacks requested by the view model. Lifecycle overrides forward to
 * it, and the private helpers keep the player, poster, error and web views in step.
 */
class IxmeRioPlayerActivity : IxmeRioBaseActivity(), IxmeRioPlayerViewModelListener {

    /**
     * The text is what setScreenOrientation(String?) compares against. UNKNOWN carries null, which
     * falls into that method's portrait branch.
     */
    enum class Orientation(val text: String?) {
        LANDSCAPE("LANDSCAPE"), PORTRAIT("PORTRAIT"), UNKNOWN(null)
    }

    private val telephonyManager: TelephonyManager by lazy { getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    private val appOpsManager: AppOpsManager by lazy { getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager }
    private val activityManager: ActivityManager by lazy { getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }

    private val webView: IxmeRioPlayerWebView by lazy { findViewById(R.id.webView) }

    private val backgroundImageView: IxmeRioWebViewPosterImageView by lazy { findViewById(R.id.backgroundImage) }
    private val transitionImageView: PosterImageView by lazy { findViewById(R.id.transitionImage) }
    private val playerView: IxmeRioExoPlayer by lazy { findViewById(R.id.playerView) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    private val imageProgress: ImageView by lazy { findViewById(R.id.ivProgress) }
    private val errorImageView: PosterImageView by lazy { findViewById(R.id.errorImage) }

    /**
     * The view model is created lazily with this activity passed as both context and listener,
     * plus the web view. Its first use in onCreate therefore happens after setContentView.
     */
    private val viewModel: IxmeRioPlayerViewModel by lazy { IxmeRioPlayerViewModel(this, this, webView) }
    /**
     * progressJob is the position-reporting loop from startDurationCheck. isResumeProgressJob
     * records that onStop cancelled it while it was running, so onStart can restart it.
     */
    private var progressJob: Job? = null
    private var isResumeProgressJob: Boolean = false
    private var animationDrawable: AnimationDrawable? = null
    private var isPipMode: Boolean = false
    private var isMuted: Boolean = false
    /**
     * landscapeLayoutParams holds the last size set by setVideoPosition. It is restored when
     * leaving picture-in-picture and cleared by resetInternalProperty.
     */
    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Setting the LiveData value back to null dispatches again to this observer. The null guard
     * stops that second call, and the reset keeps the same close event from being delivered twice.
     */
    private val closeObserver: Observer<Boolean> = Observer {
        if (it == null) return@Observer
        IxmeRio.getCloseLiveData().value = null
        close()
    }
    /**
     * Handles a user change by reloading the page with the new URL. webViewProgress is set to
     * false first, so onProgressChanged shows no loading indicator during that reload.
     */
    private val changeUserObserver: Observer<IxmeRioPlayerChangeUser> = Observer {
        if (it == null) return@Observer
        IxmeRio.getChangeUserLiveData().value = null
        intent.putExtra("webViewProgress", false)
        intent.putExtra(EXTRA_WEB_URL, it.url)
        setIntent(intent)
        initializeViews(intent)
    }
    /**
     * These hold the rotation index (0 to 3) last accepted by the orientation listener in
     * setLandscapeMode. A repeated index is ignored.
     */
    private var currentRotation: Int = 0
    private var preRotation: Int = 0
    private var orientationListener: OrientationEventListener? = null
    private var screenRealRotation: Int = 0
    /**
     * The callback goes through debounce with a 500 ms window and lifecycleScope. When screen
     * rotation is enabled it releases a forced orientation back to full sensor rotation.
     */
    private val requestedOrientationTask: (Unit) -> Unit = debounce(500L, lifecycleScope) {
        lifecycleScope.launch {
            if (isRotationScreenEnabled(this@IxmeRioPlayerActivity)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }
    /**
     * There are two separate locks for showShareSheet: one for shares started from the web page
     * and one for shares from IxmeRio's share listener. onResume clears both.
     */
    private val shareLock = AtomicBoolean(false)
    private val shareCustomLock = AtomicBoolean(false)
    /**
     * Built on first use. The callback given to the dialog reapplies system UI for landscape
     * videos: it shows it in portrait configuration and hides it in landscape.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(this) {
            if (viewModel.isLandscapeVideo()) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showSystemUI(this)
                } else {
                    hideSystemUI(this)
                }
            }
        }.apply {
            setHint(getString(R.string.ixmerio_hint_chat_input))
            setSendBtnText(getString(R.string.ixmerio_bt_send))
        }
    }
    /**
     * getAndSet in prepareVideo lets the player's fade-in run only for the first prepared video of
     * this activity.
     */
    private val isStartedAnimation = AtomicBoolean(false)
    private var landscapeVideoX: Int = 0
    private var landscapeVideoY: Int = 0
    private val bluetoothManager by lazy { getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }

    private fun isTablet(): Boolean = isTablet(this)

    /**
     * For example, log("prepareVideo", "u") writes "IxmeRioPlayerActivity::prepareVideo >> u",
     * while log("onCreate") writes the name followed by an empty type.
     */
    private fun log(func: String, message: String = "") {
        val type = if (message.isNotEmpty()) ">> $message" else ""
        debugIxmeRioLog("IxmeRioPlayerActivity::${func} $type")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        // The broadcast receiver is registered before any other setup. onDestroy unregisters it
        // unconditionally.
        registerReceiver()
        setContentView(R.layout.activity_live_player_ixmerio)
        window.setBackgroundDrawableResource(R.drawable.transparent_ixmerio)
        supportFragmentManager.let {
            IxmeRio.setPlayerFragmentManager(it)
        }
        // On API 21 and above the web view takes accessibility focus and announces itself as
        // selected. checkAccessibility later reports whether that focus stuck.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !webView.isAccessibilityFocused) {
            webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
        }
        // Without a handler or query parameters the player cannot run, so the else branch brings
        // the host app forward and finishes.
        if (IxmeRio.getHandler() != null && IxmeRio.getQueryParameters().isNotEmpty()) {
            // The transition bitmap is used once and then cleared from IxmeRio.
            IxmeRio.getTransitionBitmap()?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
                }
                transitionImageView.visibility = View.VISIBLE
                // The argument is true only on a tablet with keepAspectOnTabletPortrait set. The
                // same expression is passed to every poster show call in this class.
                transitionImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                transitionImageView.setImage(it, false)
                playerView.setBackgroundColor(Color.TRANSPARENT)
                IxmeRio.setTransitionBitmap(null)
            }
            IxmeRio.hidePreviewPopup()
            IxmeRio.registerActivityListener()
            // A progress color of 0 means none was configured. Q and above take a
            // BlendModeColorFilter, and older versions take the equivalent PorterDuff SRC_IN
            // filter.
            if (IxmeRio.getProgressColor() != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilter(IxmeRio.getProgressColor(), BlendMode.SRC_IN) else progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(IxmeRio.getProgressColor(), PorterDuff.Mode.SRC_IN)
            }
            if (IxmeRio.getAnimationImageDrawable() != 0) {
                imageProgress.background = ContextCompat.getDrawable(this, IxmeRio.getAnimationImageDrawable())
                // The configured drawable resource must be an AnimationDrawable, because the cast
                // has no fallback. onProgressChanged and the progress helpers start and stop it.
                animationDrawable = imageProgress.background as AnimationDrawable
            }
            playerView.setOnAudioFocusChangeListener(object: IxmeRioExoPlayer.OnAudioFocusChangeListener{
                override fun onGain() = viewModel.gainAudioFocus()
                override fun onLoss() = viewModel.lossAudioFocus()
            })
            // When IxmeRio mixes audio with other apps, external mute requests are ignored.
            // Otherwise both the web page's video flag and the native player volume are changed
            // together.
            IxmeRio.setOnAudioMuteListener(object : OnAudioMuteListener {
                override fun onMute() {
                    if (IxmeRio.isMixWithOthers()) return
                    webView.setVideoMute(true)
                    mute(true)
                }
                override fun onUnmute() {
                    if (IxmeRio.isMixWithOthers()) return
                    webView.setVideoMute(false)
                    mute(false)
                }
            })
            // Shares requested through IxmeRio use shareCustomLock, so they cannot open a second
            // chooser while one is pending.
            IxmeRio.setOnShareListener(object: OnShareListener {
                override fun onShare(url: String) {
                    super.onShare(url)
                    showShareCustomDialog(url)
                }

                override fun onShare(intent: Intent) {
                    super.onShare(intent)
                    showShareCustomDialog(intent)
                }
            })
            IxmeRio.setOnCustomDialogDismissListener {
                if(viewModel.isLandscapeVideo()) {
                    if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        showSystemUI(this)
                    } else {
                        hideSystemUI(this)
                    }
                }
            }
            initWebView(webView)
            // The status is set to Full before loading. The PIP and Full observers below compare
            // against it to avoid repeating a transition.
            IxmeRio.setStatus(IxmeRio.Status.Full)
            initializeViews(intent)
            viewModel.onCreate()
            // Unless screen capture is enabled in IxmeRio, FLAG_SECURE blocks screenshots and
            // recording of this window.
            if(!IxmeRio.isPlayerScreenCaptureEnabled()) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
            IxmeRio.log("player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to (if(isPipMode)"pip" else "normal")))

            // The ak and ck query parameters of the landing URL identify the campaign metadata to
            // fetch. Both must be present, or no request is made.
            val url = intent?.getStringExtra(EXTRA_WEB_URL) ?: webView.url ?: ""
            if(url.isNotEmpty()) {
                val uri = Uri.parse(url)
                val accessKey = uri.getQueryParameter("ak")
                val channelKey = uri.getQueryParameter("ck")
                if(accessKey != null && channelKey != null ) {
                    viewModel.getCampaignMetaData(accessKey, channelKey)
                }
            }
            // These observers are not tied to the lifecycle, which is why onDestroy removes them
            // explicitly.
            IxmeRio.getCloseLiveData().observeForever(closeObserver)
            IxmeRio.getChangeUserLiveData().observeForever(changeUserObserver)
            IxmeRio.getSendCommandMessageLiveData().observeForStatic(this) {
                viewModel.sendCommandMessage(it.command, it.payload)
            }
            // A PIP request is acted on only when the status is not already PIP, so repeated
            // emissions do not minimize twice.
            IxmeRio.getSetPIPModeLiveData().observeForStatic(this) {
                if (IxmeRio.getStatus() != IxmeRio.Status.PIP) {
                    IxmeRio.setStatus(IxmeRio.Status.PIP)
                    minimize()
                }
            }
            // Returning to full mode restarts this activity with an enterFull extra.
            // initializeViews returns early for that intent, so the page is not reloaded.
            IxmeRio.getSetFullModeLiveData().observeForStatic(this) {
                if(IxmeRio.getStatus() != IxmeRio.Status.Full) {
                    IxmeRio.setStatus(IxmeRio.Status.Full)
                    Intent(this, IxmeRioPlayerActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("enterFull", true)
                        startActivity(this)
                    }
                }
            }
            IxmeRioNetworkChecker.getNetworkTypeLiveData().observeForStatic(this) {
                webView.apply {
                    onChangedNetworkCapability(it)
                }
            }
            // Metadata for landscape campaigns is ignored here. For other campaigns the setup runs
            // only when the live URL differs from the stored one, and storing it makes repeated
            // emissions no-ops.
            viewModel.getCampaignMetaDataLiveData().observe(this) {
                val liveUrl = it?.liveUrl ?: return@observe
                if (it.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) return@observe
                if (liveUrl != viewModel.liveStreamUrl)  {
                    setFixedPortrait()
                    setStatusBarTransparent()
                    it.videoAspectRatio?.let { aspectRatio ->
                        setAspectRatio(aspectRatio, false)
                    }
                    // A PORTRAIT campaign uses ZOOM, except on a tablet that keeps aspect. For
                    // example, PORTRAIT on a phone gives ZOOM, and PORTRAIT on a tablet with
                    // keepAspectOnTabletPortrait gives FIT.
                    if(it.orientation == IxmeRioPlayerLiveOrientation.PORTRAIT &&  (!isTablet() || !IxmeRio.isKeepAspectOnTabletPortrait())) {
                        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                    } else {
                        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    }
                    viewModel.liveStreamUrl = liveUrl
                    if(IxmeRio.isMuteWhenPlayStart()) {
                        webView.setVideoMute(true)
                        mute(true)
                    }
                    hideProgressBar()
                }
            }
            IxmeRioNetworkChecker.registerDefaultNetworkCallback(this)
            viewModel.setLifecycleObserver(this)

            IxmeRioLogViewer.addFixedLog("APP Version = ${IxmeRio.getAppVersion()}")
            IxmeRioLogViewer.addFixedLog("SDK Version = ${IxmeRio.getSDKVersion()}")
        } else {
            Log.e("IxmeRio", "IxmeRio handler not set.")
            // Because finish() is overridden to call close(), this path also reports CLOSING and
            // removes the task.
            pullUpClientApp()
            finish()
        }
    }

    /**
     * If the configuration is already landscape, the system UI is hidden and sensor-landscape is
     * requested. A sensor listener is then installed to release that lock once the device is
     * physically turned.
     */
    override fun setLandscapeMode() {
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUI(this)
            setScreenOrientation(Orientation.LANDSCAPE)
        }

        orientationListener = object: OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if(!viewModel.isLandscapeVideo()) return
                // Sensor degrees map to a rotation index. For example, 100 degrees falls in
                // 45..134 and gives 3, and 200 gives 2. An unknown reading (outside 0..359) falls
                // to else and gives 0.
                val actualOrientation = when(orientation) {
                    in 315..359 -> 0
                    in 0..44 -> 0
                    in 45..134 -> 3
                    in 135..224 -> 2
                    in 225..314 -> 1
                    else -> 0
                }

                // Only indices on the same axis as the current configuration count: 1 or 3 in
                // landscape, 0 or 2 in portrait. For example, moving from 1 to 3 in landscape
                // stores 3 and queues requestedOrientationTask, while a repeated 3 does nothing.
                val function: () -> Unit = {
                    currentRotation = actualOrientation
                    if (preRotation != currentRotation) {
                        preRotation = currentRotation
                        requestedOrientationTask(Unit)
                    }
                }
                if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if(actualOrientation == 1 || actualOrientation == 3) {
                        function()
                    }
                } else if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if(actualOrientation == 0 || actualOrientation == 2) {
                        function()
                    }
                }
            }
        }

        // The listener is enabled only when the device can report orientation. onResume re-enables
        // it and onPause disables it.
        orientationListener?.let {
            if (it.canDetectOrientation()) {
                it.enable()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // For landscape videos, a rotation toggles system UI and re-requests the matching sensor
        // orientation unless in picture-in-picture. It also closes the chat input and resends
        // safe-area margins for the new rotation.
        if(viewModel.isLandscapeVideo()) {
            when(newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    hideSystemUI(this)
                    if (!isPipMode) setScreenOrientation(Orientation.LANDSCAPE)
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (!isPipMode)  setScreenOrientation(Orientation.PORTRAIT)
                    showSystemUI(this)
                }
            }
            chatInputDialog.dismiss()
            sendSafeAreaOnRotationChanged(getRotation(this))
        }
        // For other videos outside picture-in-picture, initializeViews runs again. It reloads only
        // if the rebuilt URL differs from the one already loaded.
        if(!isPipMode && !viewModel.isLandscapeVideo()) {
            initializeViews(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log("onNewIntent")
        setIntent(intent)
        initializeViews(intent)
    }

    /**
     * The player, poster and error views go back to filling the parent, the remembered landscape
     * size is dropped, and the default resize mode is reapplied.
     */
    override fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        landscapeLayoutParams = null
        setResizeMode()
    }
    override fun setStatusBarTransparent() { if(IxmeRio.isStatusBarTransparent()) makeStatusBarTransparent(this) }
    override fun onStart() {
        super.onStart()
        log("onStart")
        // Position reporting restarts here only if onStop cancelled an active loop.
        if(isResumeProgressJob) {
            startDurationCheck()
            isResumeProgressJob = false
        }
        viewModel.onStart()
        checkAccessibility()
    }

    override fun onResume() {
        super.onResume()
        log("onResume")
        // Coming back to the foreground, for example after a share chooser closes, reopens both
        // share locks.
        shareLock.set(false)
        shareCustomLock.set(false)
        showWebView()
        orientationListener?.let { if(it.canDetectOrientation()) it.enable() }
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUI(this)
        }
    }

    /**
     * Sends the page a JSON object such as {"useScreenReader":true} with SET_USE_SCREEN_READER.
     * The value is whether the web view holds accessibility focus after one more attempt to take
     * it, and is always false below API 21.
     */
    override fun checkAccessibility() {
        val jObject = JSONObject()
        jObject.put("useScreenReader", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!webView.isAccessibilityFocused) {
                webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
            webView.isAccessibilityFocused
        } else {
            false
        })
        viewModel.sendCommandMessage("SET_USE_SCREEN_READER", jObject.toString())
    }

    override fun onPause() {
        super.onPause()
        log("onPause")
        chatInputDialog.dismiss()
        orientationListener?.disable()
    }

    override fun onStop() {
        super.onStop()
        log("onStop")
        // An active loop is cancelled and flagged so onStart resumes it. A loop already finished
        // or cancelled is left alone.
        progressJob?.let {
            if (it.isActive) {
                isResumeProgressJob = true
                it.cancel()
            }
        }
        viewModel.onStop()
    }

    /**
     * Global listeners and forever-observers are removed so IxmeRio keeps no reference to this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        IxmeRio.getCloseLiveData().removeObserver(closeObserver)
        IxmeRio.getChangeUserLiveData().removeObserver(changeUserObserver)
        unregisterReceiver(systemReceiver)
        // This stops the call-state callbacks that systemReceiver starts when a phone-state
        // broadcast arrives.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        IxmeRio.setOnAudioMuteListener(null)
        IxmeRio.setOnShareListener(null)
        IxmeRio.setOnCustomDialogDismissListener(null)
        IxmeRioNetworkChecker.unregisterNetworkCallback(this)
        viewModel.destroy()
        IxmeRio.unregisterActivityListener()
        // isPipMode tells the close log whether the player ended from picture-in-picture or full
        // screen.
        IxmeRio.release()
        IxmeRio.log("player_close", IxmeRioLog.Feature.ACTION, mapOf("type" to (if(isPipMode)"pip" else "normal")))
        IxmeRioLogViewer.clearFixedLogs()
    }

    override fun onBackPressed() {
        // Before the video is initialized, back behaves normally. After that, the view model
        // decides what back does.
        if(!viewModel.isVideoInitialized()) {
            super.onBackPressed()
            return
        }
        viewModel.onActivityBackPressed()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        log("onUserLeaveHint")
        // While the share chooser from the web page is pending, leaving the app does not trigger
        // picture-in-picture. minimize(false) enters PiP without bringing the host app forward.
        if (shareLock.get()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip()) minimize(false)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        log("onPictureInPictureModeChanged", "onPictureInPictureModeChanged : $isInPictureInPictureMode")
        IxmeRio.logInternal(IxmeRioLogType.APP, "플레이어 윈도우 상태 : ${if(isInPictureInPictureMode) "pip" else "fullscreen"}")
        // isPipMode and the view model's PiP state are updated only while at least STARTED. A
        // change arriving after stop is left for the close check at the end.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            isPipMode = isInPictureInPictureMode
            viewModel.onPIPModeChanged(isInPictureInPictureMode)
            if (!isInPictureInPictureMode && isRotationScreenEnabled(this) && viewModel.isLandscapeVideo()) requestedOrientationTask.invoke(Unit)
            if(isInPictureInPictureMode) {
                IxmeRio.log("player_to_pip_mode", IxmeRioLog.Feature.ACTION)
            } else {
                IxmeRio.log("pip_to_player_mode", IxmeRioLog.Feature.ACTION)
            }
        }
        val isLandscapeVideo = viewModel.isLandscapeVideo()
        if(isInPictureInPictureMode) {
            // Entering PiP with a landscape video resets the video views to fill the window at (0,
            // 0) and requests portrait, so the small window shows the whole frame.
            if(isLandscapeVideo) {
                setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
                setPlayerViewPositionForLandscape(0f, 0f)
                setScreenOrientation(Orientation.PORTRAIT)
            }
            IxmeRio.closeDialogFragment()
            hideWebView()
            if(playerView.isPlaying) playerView.setBackgroundColor(Color.TRANSPARENT)
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            backgroundImageView.showPipMode()
            errorImageView.showPipMode()
        } else {
            // Leaving PiP restores the landscape size that setVideoPosition last stored, if there
            // is one.
            val landscapeLayoutParams = landscapeLayoutParams
            if(isLandscapeVideo) {
                if(landscapeLayoutParams != null) {
                    setPlayerViewLayoutParamsForLandscape(landscapeLayoutParams)
                }
            }
            // Posters are reshown and sensor rotation is restored after a 200 ms delay, once the
            // window has left PiP.
            lifecycleScope.launch {
                delay(200)
                backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                errorImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                if(isLandscapeVideo) {
                    if (isRotationScreenEnabled(this@IxmeRioPlayerActivity)) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    }
                }
            }
            // The page fades back in. A playing video gets a black backdrop again, because
            // entering PiP made it transparent.
            showWebViewAnimation()
            if(playerView.isPlaying) playerView.setBackgroundColor(Color.BLACK)
            // Leaving PiP while no longer started closes the player
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                close()
            }
        }
    }

    /**
     * Every finish, including the platform's own calls through this method, is routed through
     * close so IxmeRio learns that the player is closing.
     */
    override fun finish() {
        log("finish")
        close()
    }

    override fun setAspectRatio(ratio: String, isLandscape: Boolean) {
        backgroundImageView.setAspectRatio(ratio, isLandscape)
        backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
    }

    /**
     * A null URL leaves the views unchanged. Otherwise the poster is shown, any error image is
     * hidden, and the player background turns transparent so the poster shows through.
     */
    override fun showPosterImage(url: String?, isHidePlayerView: Boolean) {
        if(url != null) {
            backgroundImageView.setImage(url, viewModel.isLandscapeVideo())
            backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
            errorImageView.visibility = View.GONE
            playerView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun setChatInputViewInfo(hint: String, btnText: String, maxLength: Int) {
        chatInputDialog.setHint(hint)
        chatInputDialog.setSendBtnText(btnText)
        chatInputDialog.setMaxLength(maxLength)
    }

    /**
     * Shares from the web page use shareLock. That same lock also suppresses picture-in-picture in
     * onUserLeaveHint while the chooser is open.
     */
    override fun showShareSheet(url: String) {
        showShareSheet({
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            startActivity(Intent.createChooser(sendIntent, null))
        }, shareLock)
    }

    override fun showChatInputView() {
        chatInputDialog.setLandscapeVideo(viewModel.isLandscapeVideo())
        chatInputDialog.show()
        // The dismiss listener is set after every show, replacing the previous one. It tells the
        // view model the keyboard closed and reapplies system UI for landscape videos.
        chatInputDialog.setOnDismissListener {
            viewModel.onKeyboardHide()
            if (viewModel.isLandscapeVideo()) {
                if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showSystemUI(this)
                } else {
                    hideSystemUI(this)
                }
            }
        }
    }

    override fun clearChatInput() {
        chatInputDialog.clear()
    }

    override fun enterPIP(isCalledByWeb: Boolean) = minimize()

    /**
     * This enters picture-in-picture only on API 26 and above when the app-op allows it. Otherwise
     * it does nothing, unlike minimize, which would show a dialog.
     */
    override fun enterPipOrSkip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip()) minimize()
        }
    }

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
        log("initializePlayer")
        // The listener, the event listener and the position loop are attached each time the player
        // is initialized. releasePlayer cancels the loop before resetPlayer calls this again.
        playerView.initializePlayer(isCached, handleAudioFocus, minDurationForQualityIncreaseMs,maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, bandwidthFraction,
            bufferedFractionToLiveEdgeForQualityIncrease, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        playerView.addListener(object: IxmeRioExoPlayer.Listener{
            private var errorBitmapJob: Job? = null
            override fun onRenderedFirstFrame() {
                debugIxmeRioLog("onRenderedFirstFrame")
                // The transition image fades out 300 ms after the first frame and is then removed
                // from layout. The player background turns black behind the video.
                if(transitionImageView.visibility == View.VISIBLE) {
                    transitionImageView.startAnimation(AnimationUtils.loadAnimation(this@IxmeRioPlayerActivity, R.anim.ixmerio_fade_out).apply {
                        startOffset = 300
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) = Unit
                            override fun onAnimationEnd(animation: Animation?) {
                                transitionImageView.visibility = View.GONE
                            }
                            override fun onAnimationRepeat(animation: Animation?) = Unit
                        })
                    })
                }
                playerView.setBackgroundColor(Color.BLACK)
            }
            override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                debugIxmeRioLog("onPlaybackStateChanged : ${playbackStateToString(state)}")
                viewModel.onPlaybackStateChanged(state)
                // Unless audio is mixed with other apps, audio focus follows playback state: it is
                // taken on READY and released on IDLE or ENDED.
                if(IxmeRio.isMixWithOthers()) return
                when(state) {
                    IxmeRioExoPlayer.State.STATE_READY -> playerView.gainAudio()
                    IxmeRioExoPlayer.State.STATE_IDLE, IxmeRioExoPlayer.State.STATE_ENDED -> playerView.releaseAudio()
                    else -> Unit
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                viewModel.onIsPlayingChanged(isPlaying)
                if(isPlaying) {
                    errorBitmapJob?.cancel()
                    errorImageView.visibility = View.GONE
                } else {
                    // When playback stops the error image is shown, except when there is no live
                    // stream URL. Any earlier pending job is cancelled first.
                    if(viewModel.isLiveStreamUrlEmpty()) return
                    errorBitmapJob?.cancel()
                    errorBitmapJob = lifecycleScope.launch {
                        errorImageView.visibility = View.VISIBLE
                    }
                }
            }

            override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                viewModel.onPlayerError()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason) {
                viewModel.onPlayWhenReadyChanged(playWhenReady, reason)
            }

            override fun onMetadata(jsonObject: JSONObject?) {
                jsonObject?.let {
                    viewModel.metadataUpdated(it.toString())
                }
            }
        })

        // Event code 404 hides the player view and shows the poster, but only when the duration is
        // negative.
        playerView.setIxmeRioExoEventListener { eventCode ->
            if(eventCode == 404 && playerView.duration < 0) {
                hidePlayerView()
            }
        }
        startDurationCheck()
        // The current mute state is reapplied, because a new player starts at its own default
        // volume.
        setVolumeMuted()
    }

    override fun seekTo(positionMs: Long) {
        playerView.seekTo(positionMs)
    }

    override fun prepareVideo(url: String) {
        log("prepareVideo", url)
        if(!isStartedAnimation.getAndSet(true)) {
            playerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ixmerio_fade_in).apply {
                duration = 300
                startOffset = 300
            })
        }
        playerView.prepareVideo(url)
    }
    override fun isPlaying(): Boolean = playerView.isPlaying
    override fun isMuted(): Boolean = playerView.isMuted
    override fun playVideo() {
        playerView.playVideo()
        log("playVideo", "하드웨어 가속 : ${playerView.isHardwareAccelerated}")
    }
    override fun pauseVideo() = playerView.pauseVideo()
    override fun stopVideo() = playerView.stopVideo()
    override fun releasePlayer() {
        log("releasePlayer")
        progressJob?.cancel()
        playerView.releasePlayer()
    }

    override fun resetPlayer() {
        // Nothing happens until the view model has its configuration. Any existing player is
        // released first, so the new one starts cleanly.
        if(!viewModel.isInitConfiguration()) return
        if (isPlayerInit()) {
            releasePlayer()
        }
        // Caching is on only when replay caching is enabled and isReplayMode is exactly true. A
        // null replay mode counts as false.
        initializePlayer(
            isCached = viewModel.isReplayCached() && (viewModel.isReplayMode() == true),
            handleAudioFocus = viewModel.handleAudioFocus,
            minDurationForQualityIncreaseMs = viewModel.minDurationForQualityIncreaseMs,
            maxDurationForQualityDecreaseMs = viewModel.maxDurationForQualityDecreaseMs,
            minDurationToRetainAfterDiscardMs = viewModel.minDurationToRetainAfterDiscardMs,
            bandwidthFraction = viewModel.bandwidthFraction,
            bufferedFractionToLiveEdgeForQualityIncrease = viewModel.bufferedFractionToLiveEdgeForQualityIncrease,
            minBufferMs = viewModel.minBufferMs,
            maxBufferMs = viewModel.maxBufferMs,
            bufferForPlaybackMs = viewModel.bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs = viewModel.bufferForPlaybackAfterRebufferMs
        )
    }

    override fun duration(): Long = playerView.duration

    override fun setPlaybackSpeed(rate: Float) = playerView.setPlaybackSpeed(rate)

    override fun close() {
        // The PiP flag is reported with CLOSING. On API 21 and above the task is also removed from
        // recents, and passing (0, 0) turns off the exit animation.
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CLOSING)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask() else super.finish()
        overridePendingTransition(0, 0)
    }

    override fun isChatInputViewShown(): Boolean = chatInputDialog.isShowing
    /**
     * This mutes at the device level through the player. The isMuted field and setVolumeMuted are
     * left unchanged.
     */
    override fun deviceMute() = playerView.setDeviceMuted(true)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        try {
            // The hint is taken from the player if it is shown, otherwise from the poster. It is
            // then cropped to the requested ratio by getSourceRectHint.
            val sourceRect: Rect = if (playerView.isShown) getSourceRectHint(numerator, denominator, playerView.globalVisibleRect)
            else Rect().run {
                backgroundImageView.getGlobalVisibleRect(this)
                getSourceRectHint(numerator, denominator, this)
            }
            val aspectRatio = Rational(numerator, denominator)
            val params = PictureInPictureParams.Builder().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setSeamlessResizeEnabled(false)
                setAspectRatio(aspectRatio)
                setSourceRectHint(sourceRect)
            }.build()

            // Below API 33, entering PiP is followed by setting the same params. From API 33,
            // entering returns early. Without withEnterPip, only the params are updated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if(withEnterPip) enterPictureInPictureMode(params)
            } else {
                if(withEnterPip) {
                    enterPictureInPictureMode(params)
                    return
                }
            }
            setPictureInPictureParams(params)
        } catch (exception: Exception) {
            errorIxmeRioLog(exception)
        }
    }
    /**
     * With PiP disabled in IxmeRio this reports false and never asks the system.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean = if (IxmeRio.isEnabledPictureInPictureMode()) super.enterPictureInPictureMode(params) else false
    override fun showPlayerView() {
        playerView.visibility = View.VISIBLE
        backgroundImageView.visibility = View.GONE
    }
    override fun hidePlayerView(){
        errorImageView.visibility = View.GONE
        playerView.visibility = View.GONE
        backgroundImageView.visibility = View.VISIBLE
    }
    override fun moveToFront() { pullUpClientApp() }
    /**
     * Ignored during picture-in-picture. The view's coordinates and size are converted with toDp,
     * applied to all three video views, and stored in landscapeLayoutParams for restoring after
     * PiP.
     */
    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean) {
        if(isPipMode) return
        debugIxmeRioLog("setVideoPosition = ($x, $y, $width, $height, $isCenterCrop)")
        playerView.setResizeMode(if(isCenterCrop) IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM else IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        landscapeVideoX = x
        landscapeVideoY = y
        val params = ConstraintLayout.LayoutParams(width.toDp(this).toInt(), height.toDp(this).toInt())
        setPlayerViewLayoutParamsForLandscape(params)
        setPlayerViewPositionForLandscape(x.toDp(this), y.toDp(this))
        landscapeLayoutParams = params
    }
    override fun setScreenOrientation(orientation: String?) {
        debugIxmeRioLog("setScreenOrientation - $orientation")
        // LANDSCAPE uses the short-edge cutout, fullscreen and sensor-landscape. Any other value,
        // including null, clears fullscreen and shows system UI, then picks sensor-portrait if
        // rotation is enabled or UNSPECIFIED if not.
        requestedOrientation = when (orientation) {
            Orientation.LANDSCAPE.text -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                hideSystemUI(this)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                showSystemUI(this)
                if (isRotationScreenEnabled(this)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    /**
     * This locks to portrait and resends safe-area margins for rotation 0 to match.
     */
    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        sendSafeAreaOnRotationChanged(0)
        showSystemUI(this)
    }
    /**
     * Only acts in landscape outside picture-in-picture. Expanding allows pinch zoom, and ZOOM is
     * chosen only when expanded and the web view is not in fit mode.
     */
    override fun setVideoExpanded(isExpanded: Boolean) {
        if (isPipMode) return
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) return
        webView.setCanPinchInOut(isExpanded)
        playerView.setResizeMode(if(isExpanded && !webView.isResizeModeFit()) IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM else IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        sendSafeAreaOnRotationChanged(getRotation(this))
    }

    override fun sendSafeAreaOnRotationChanged(rotation: Int) {
        // The rotation index becomes degrees and picks the margin side. For example, 1 gives 90
        // degrees with notchHeight on the left, 3 gives 270 with it on the right, and 0 or 2 put
        // the status bar height on top or bottom only for transparent bars with non-landscape
        // videos.
        val degrees = rotation * 90
        when(rotation) {
            0 -> { viewModel.setSafeAreaMargin(0, (if(IxmeRio.isStatusBarTransparent() && !viewModel.isLandscapeVideo()) statusBarHeight else 0), 0, 0, degrees) }
            1 -> { viewModel.setSafeAreaMargin(notchHeight, 0, 0, 0, degrees) }
            2 -> { viewModel.setSafeAreaMargin(0, 0, 0, ((if(IxmeRio.isStatusBarTransparent() && !viewModel.isLandscapeVideo()) statusBarHeight else 0)), degrees) }
            3 -> { viewModel.setSafeAreaMargin(0, 0, notchHeight, 0, degrees) }
            else -> Unit
        }
    }

    override fun mute(isMuted: Boolean) {
        this.isMuted = isMuted
        setVolumeMuted()
    }

    override fun gainAudio() = playerView.gainAudio()

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode = event?.keyCode ?: super.dispatchKeyEvent(event)
        // A key-down for codes 24 or 25 runs audioGainThrottle. The event is still passed to the
        // superclass afterwards.
        if ((keyCode == 24 || keyCode == 25) && (event != null && event.action == KeyEvent.ACTION_DOWN)) {
            audioGainThrottle.invoke(Unit)
        }
        return super.dispatchKeyEvent(event)
    }

    override fun isPlayerInit(): Boolean = playerView.isInitPlayer()

    override fun showIxmeRioLogViewer() {
        try {
            // The log viewer is added as the topmost child of the video container, with 60-pixel
            // margins on every side. Closing it removes the view and clears IxmeRio's reference.
            val container = findViewById<ConstraintLayout>(R.id.videoViewContainer)
            val constraint = ConstraintSet()
            val viewer = IxmeRioLogViewer(this)
            viewer.setListener {
                container.removeView(viewer)
                IxmeRio.setLogViewer(null)
            }
            viewer.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            viewer.id = View.generateViewId()
            container.addView(viewer,container.childCount)
            constraint.clone(container)
            constraint.connect(viewer.id,ConstraintSet.TOP,container.id, ConstraintSet.TOP,60)
            constraint.connect(viewer.id,ConstraintSet.START,container.id, ConstraintSet.START,60)
            constraint.connect(viewer.id,ConstraintSet.BOTTOM,container.id, ConstraintSet.BOTTOM,60)
            constraint.connect(viewer.id,ConstraintSet.END,container.id, ConstraintSet.END,60)
            constraint.applyTo(container)
            IxmeRio.setLogViewer(viewer)
            viewer.show()
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    private fun initializeViews(intent: Intent?) {
        log("initializeViews")
        // Intents from the Full-mode observer carry enterFull and keep the current page as it is.
        if(intent?.getBooleanExtra("enterFull", false) == true) return
        var url = intent?.getStringExtra(EXTRA_WEB_URL) ?: (webView.url ?: "")

        showWebView()
        setResizeMode()
        if(isTablet()) {
            // On tablets the URL gets a keepAspectOnTabletPortrait flag. It is false for one build
            // flavor or when the setting is off, and true otherwise. Device info is then appended,
            // and both pieces start with "&".
            url += if(BuildConfig.FLAVOR == "ebay" || !IxmeRio.isKeepAspectOnTabletPortrait()) {
                "&keepAspectOnTabletPortrait=false"
            } else {
                "&keepAspectOnTabletPortrait=true"
            }
        }
        url += deviceInfo()

        // The page is reloaded only when the rebuilt URL differs from the loaded one.
        // onConfigurationChanged relies on this check when it calls this method again.
        if (url.isNotEmpty() && webView.url != url) {
            log("initializeViews", "player url = $url")
            IxmeRioLogViewer.addFixedLog("player landing url >> $url")
            try {
                // The player is reset when the ak or ck query parameter changes, when no page is
                // loaded yet, or when parsing throws.
                webView.url?.let {
                    val loadedUri = Uri.parse(it)
                    val newUri = Uri.parse(url)
                    if ((loadedUri.getQueryParameter("ak") != newUri.getQueryParameter("ak")) || (loadedUri.getQueryParameter("ck") != newUri.getQueryParameter("ck"))) {
                        resetPlayer()
                    }
                } ?: resetPlayer()
            } catch (e: Exception) {
                resetPlayer()
                log("initializeViews", "Exception = $e")
            }

            webView.loadUrl(url)
        }
    }

    /**
     * Each view gets its own copy of the params, so the three views never share one LayoutParams
     * instance.
     */
    private fun setPlayerViewLayoutParamsForLandscape(params: ViewGroup.LayoutParams) {
        playerView.layoutParams = ConstraintLayout.LayoutParams(params)
        backgroundImageView.layoutParams = ConstraintLayout.LayoutParams(params)
        errorImageView.layoutParams = ConstraintLayout.LayoutParams(params)
    }

    private fun setPlayerViewPositionForLandscape(x: Float, y: Float) {
        playerView.x = x
        playerView.y = y

        backgroundImageView.x = x
        backgroundImageView.y = y

        errorImageView.x = x
        errorImageView.y = y
    }

    /**
     * FIT on tablets that keep aspect in portrait, ZOOM everywhere else.
     */
    private fun setResizeMode() {
        if(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait()) playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        else playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
    }

    /**
     * Phone-state, wired headset, Bluetooth headset and becoming-noisy broadcasts all go to
     * systemReceiver.
     */
    private fun registerReceiver() {
        IntentFilter().apply {
            addAction(ACTION_PHONE_STATE)
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            registerReceiver(systemReceiver, this)
        }
    }

    private fun showWebView() {
        // In picture-in-picture the page stays hidden. It is shown again through
        // showWebViewAnimation when PiP ends.
        if(!isPipMode) {
            webView.clearAnimation()
            webView.visibility = View.VISIBLE
        }
    }

    /**
     * The fade-in starts after 300 ms for landscape videos and 400 ms otherwise. The view becomes
     * visible when the animation starts.
     */
    private fun showWebViewAnimation() {
        webView.clearAnimation()
        webView.startAnimation(AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_in).apply {
            startOffset = if(viewModel.isLandscapeVideo()) 300 else 400
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    lifecycleScope.launch {
                        webView.visibility = View.VISIBLE
                    }
                }
                override fun onAnimationEnd(animation: Animation?) = Unit
                override fun onAnimationRepeat(animation: Animation?) = Unit
            })
        })
    }

    private fun hideWebView() {
        webView.clearAnimation()
        webView.visibility = View.INVISIBLE
    }
    private fun hideWebViewAnimation() {
        webView.clearAnimation()
        webView.startAnimation(AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_out).apply {
            startOffset = 100
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) = Unit
                override fun onAnimationEnd(animation: Animation?) {
                    lifecycleScope.launch {
                        webView.visibility = View.INVISIBLE
                    }
                }
                override fun onAnimationRepeat(animation: Animation?) = Unit
            })
        })
    }

    private fun toPortrait() {
        setScreenOrientation(Orientation.PORTRAIT)
        showSystemUI(this)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun initWebView(view: WebView) {
        // Swipe and pinch handling are attached only when the view is an IxmeRioPlayerWebView. The
        // chrome client, web client and JavaScript interface are set for any WebView.
        val playerWebView = if(view is IxmeRioPlayerWebView) view else null
        if(playerWebView != null) {
            // Swipe-down requires picture-in-picture to be enabled and the view model to accept
            // the swipe. A landscape video shown in landscape first returns to portrait, and any
            // other case minimizes.
            playerWebView.setOnSwipeDown {
                if(!IxmeRio.isEnabledPictureInPictureMode()) return@setOnSwipeDown
                if(viewModel.isSwipeDown()) {
                    if (viewModel.isLandscapeVideo() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        toPortrait()
                    } else {
                        IxmeRio.log("swipe_pip_mode", IxmeRioLog.Feature.ACTION)
                        minimize()
                    }
                }
            }
            playerWebView.setEvaluateLogListener { }
        }

        if(playerWebView != null) {
            playerWebView.setOnPinchInOutListener(object : IxmeRioPlayerWebView.OnPinchInOutListener {
                override fun onPinch(pinch: IxmeRioPlayerWebView.Pinch) {
                    // In portrait, pinching is switched off on the first gesture. In landscape,
                    // pinch-in selects FIT and pinch-out selects ZOOM.
                    if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        (view as IxmeRioPlayerWebView).setCanPinchInOut(false)
                    } else {
                        if (pinch == IxmeRioPlayerWebView.Pinch.IN) {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        } else if (pinch == IxmeRioPlayerWebView.Pinch.OUT) {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        }
                    }
                }
            })
        }

        view.webChromeClient = object : WebChromeClient() {
            // Returning true tells WebView that the alert or confirm is handled here. The dialog
            // callbacks then complete the JsResult.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                showAlertDialog(message) { result?.confirm() }
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                showConfirmDialog( message, { result?.confirm() }) { result?.cancel() }
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The indicator appears while loading only if webViewProgress is true, which is
                // the default when the extra is missing. It hides at 100 percent regardless of
                // that extra.
                if (intent.getBooleanExtra("webViewProgress", true) && newProgress < 100) {
                    if (IxmeRio.getAnimationImageDrawable() != 0) {
                        imageProgress.visibility = View.VISIBLE
                        animationDrawable?.start()
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                }
                if (newProgress == 100) {
                    if (IxmeRio.getAnimationImageDrawable() != 0) {
                        imageProgress.visibility = View.GONE
                        animationDrawable?.stop()

                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }

        view.webViewClient = object : IxmeRioWebViewClient(view.context) {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // A request with the plain http scheme posts removal of the IxmeRioAppInterface
                // bridge to the web view's thread. The request itself continues through the
                // superclass.
                val uri = request?.url
                uri?.let { if(uri.scheme == "http") view?.post { view.removeJavascriptInterface("IxmeRioAppInterface") } }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                val uri = Uri.parse(url)
                uri?.let { if(uri.scheme == "http") view?.post { view.removeJavascriptInterface("IxmeRioAppInterface") } }
                return super.shouldInterceptRequest(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideProgressBar()
            }
        }
        // The bridge is registered under the same name that the http check above removes.
        view.addJavascriptInterface(IxmeRioAppInterface(view, viewModel), "IxmeRioAppInterface")
    }

    private fun isAllowedPip(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The app-op check returns MODE_ALLOWED only when the user has not turned off
                // picture-in-picture for this app. Below API 26 the answer is false.
                appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName)
            } else { // below API 29 use deprecated AppOpsManager method
                appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName)
            }) == AppOpsManager.MODE_ALLOWED
        } else { false }
    }

    /**
     * When PiP is allowed, the page is hidden and the PiP ratio is applied, and showClientApp
     * brings the host app forward. When it is not allowed, a confirm dialog offers this package's
     * PiP settings and shows a toast.
     */
    private fun minimize(showClientApp: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip()) {
                hideWebView()
                setPipRatio()
                if(showClientApp) pullUpClientApp()
            } else {
                debugIxmeRioLog("Picture-in-Picture not allowed.")
                showConfirmDialog(getString(R.string.ixmerio_alert_move_to_pip_settings), {
                    Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        data = Uri.fromParts("package", packageName, null)
                        startActivity(this)
                    }
                    try {
                        Toast.makeText(this, getString(R.string.ixmerio_alert_move_to_pip_settings_text, applicationInfo.loadLabel(packageManager).toString()), Toast.LENGTH_SHORT).show()
                    } catch (exception: Exception) { errorIxmeRioLog(exception) }
                })
            }
        } else {
            // Below API 26 a configured UI message is shown if present. Otherwise the
            // unsupported-OS error goes to IxmeRio.onError.
            IxmeRio.getUiMessage(IxmeRio.UiMessageType.NOT_SUPPORT_PIP)?.let {
                showAlertDialog(it)
            } ?: run {
                IxmeRioError.UNSUPPORTED_OS_PIP_MODE.apply {
                    IxmeRio.onError(this@IxmeRioPlayerActivity, code, message)
                }
            }
        }
    }

    private fun setPipRatio() {
        if (!isAllowedPip()) return
        val isLandscapeVideo = viewModel.isLandscapeVideo()
        // The configured ratio is flipped for landscape videos. For example, RATIO_2X3 gives 3:2
        // for landscape and 2:3 for portrait, and unknown values default to 16:9 or 9:16. The last
        // argument is true only when not already in PiP.
        val (x, y) = when(IxmeRio.getPIPRatio()) {
            IxmeRioPIPRatio.RATIO_1X1 -> 1 to 1
            IxmeRioPIPRatio.RATIO_1X2 -> if (isLandscapeVideo) 2 to 1 else 1 to 2
            IxmeRioPIPRatio.RATIO_2X3 -> if (isLandscapeVideo) 3 to 2 else 2 to 3
            IxmeRioPIPRatio.RATIO_3X4 -> if (isLandscapeVideo) 4 to 3 else 3 to 4
            else -> if (isLandscapeVideo) 16 to 9 else 9 to 16
        }
        viewModel.setRatio(x, y, !isPipMode)
    }

    private fun pullUpClientApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val appTasks = activityManager.appTasks
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and above, the first task launched from the launcher category is
                    // moved to front. If there is none, every task with a base activity other than
                    // this player is moved instead. Below API 23 nothing moves.
                    appTasks.firstOrNull { it.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true }?.moveToFront() ?: run {
                        for (appTask in appTasks) {
                            if (appTask.taskInfo.baseActivity?.className == IxmeRioPlayerActivity::class.java.name) continue
                            if (appTask.taskInfo.baseActivity == null) continue
                            appTask.moveToFront()
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            errorIxmeRioLog(exception)
        }
    }

    private fun playbackStateToString(state: IxmeRioExoPlayer.State): String = when (state) {
        IxmeRioExoPlayer.State.STATE_IDLE -> "STATE_IDLE"
        IxmeRioExoPlayer.State.STATE_BUFFERING -> "STATE_BUFFERING"
        IxmeRioExoPlayer.State.STATE_READY -> "STATE_READY"
        IxmeRioExoPlayer.State.STATE_ENDED -> "STATE_ENDED"
        else -> "STATE_UNKNOWN"
    }

    private fun showShareCustomDialog(url: String) {
        showShareSheet({
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            startActivity(Intent.createChooser(sendIntent, null))
        }, shareCustomLock)
    }

    private fun showShareCustomDialog(shareIntent: Intent) {
        showShareSheet({
            startActivity(Intent.createChooser(shareIntent, null))
        }, shareCustomLock)
    }

    // Runs the share callback once at a time, guarded by the given lock
    private inline fun showShareSheet(crossinline callback: () -> Unit, lock: AtomicBoolean) {
        // getAndSet lets only the first caller through until the activity resumes after the
        // chooser, or the launch fails. shareLock and shareCustomLock are separate, so web and
        // listener shares don't block each other.
        if (lock.getAndSet(true)) return
        lifecycleScope.launch {
            try {
                callback()
            } catch (e: Exception) {
                // If starting the chooser throws, the lock is reopened before the exception is
                // rethrown, so sharing is not blocked until the next resume.
                lock.set(false)
                throw e
            }
        }
    }

    private fun setVolumeMuted() {
        playerView.setVolume(if (isMuted) 0f else 1f)
    }

    private fun getSourceRectHint(numerator: Int, denominator: Int, rect: Rect): Rect {
        val left = rect.left
        val width = rect.right - left
        val height = rect.bottom - rect.top
        // This uses integer math. For a 1080x1920 rect at 16:9, calculatedWidth is 1080/16*9 =
        // 67*9 = 603, and height 1920 > 603 gives a band 301 above and below centerY 960, that is
        // (0, 659, 1080, 1261). At 9:16 calculatedHeight is 1080, which keeps the full rect.
        val calculatedWidth = width / numerator * denominator
        val calculatedHeight = height * numerator / denominator
        if (height > calculatedWidth) {
            val dividedHeight = calculatedWidth / 2
            rect.set(left, rect.exactCenterY().toInt() - dividedHeight, rect.right, rect.exactCenterY().toInt() + dividedHeight)
        } else {
            val dividedWidth = calculatedHeight / 2
            rect.set(rect.exactCenterX().toInt() - dividedWidth, rect.top, rect.exactCenterX().toInt() + dividedWidth, rect.bottom)
        }
        return rect
    }

    private fun setScreenOrientation(orientation: Orientation) = setScreenOrientation(orientation.text)

    private fun startDurationCheck() {
        // Any earlier loop is cancelled first, so only one loop reports at a time.
        progressJob?.cancel()
        progressJob = lifecycleScope.launch {
            // Report the playback position every 500 ms while playing
            repeat(Int.MAX_VALUE) {
                if (playerView.isPlaying) {
                    // Milliseconds become seconds, for example 12345 ms is reported as 12.345.
                    viewModel.videoTimeUpdated(playerView.currentPosition.toFloat() / 1000 )
                }
                delay(500)
            }
        }
    }

    /**
     * This builds a suffix such as "&osType=a&osVersion=13&device=Model+X&mccmnc=…". URLEncoder
     * turns spaces in the model into "+", while the OS release and mccMnc are inserted as they
     * are.
     */
    private fun deviceInfo(): String {
        val osVersion = Build.VERSION.RELEASE
        val model = URLEncoder.encode(Build.MODEL, "UTF-8")
        val mcc_mnc = telephonyManager.mccMnc()
        log("deviceInfo", "osVersion=$osVersion, model=$model, mcc_mnc=$mcc_mnc")
        return "&osType=a&osVersion=$osVersion&device=$model&mccmnc=$mcc_mnc"
    }

    private fun showProgressBar() {
        if (IxmeRio.getAnimationImageDrawable() != 0) {
            imageProgress.visibility = View.VISIBLE
            animationDrawable?.start()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        // showProgressBar and hideProgressBar also flip webViewProgress on the activity intent.
        // That flag decides whether onProgressChanged may show the indicator during later loads.
        intent = intent.putExtra("webViewProgress", true)
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
        imageProgress.visibility = View.GONE
        if (IxmeRio.getAnimationImageDrawable() != 0) {
            animationDrawable?.stop()
        }
        intent = intent.putExtra("webViewProgress", false)
    }

    /**
     * This listener starts only after a phone-state broadcast arrives, and onDestroy stops it with
     * LISTEN_NONE.
     */
    private val phoneStateListener: PhoneStateListener = object: PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            viewModel.onCallStateChanged(state)
        }
    }

    private val systemReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            debugIxmeRioLog("onReceive() : action = ${intent?.action}")
            // A null intent is ignored. Headset plug events reach the view model only once the
            // video is initialized.
            if (intent == null) return
            when (intent.action) {
                ACTION_PHONE_STATE -> telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                Intent.ACTION_HEADSET_PLUG -> { if(viewModel.isVideoInitialized()) viewModel.headsetPlugAction(intent) }
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> viewModel.headsetOff()
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val bluetoothAdapter = bluetoothManager.adapter
                    // The view model is notified only when the headset or A2DP profile is fully
                    // connected or disconnected. Intermediate connecting or disconnecting states
                    // are skipped.
                    if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                        || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED
                        || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                        || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_DISCONNECTED) {
                        viewModel.bluetoothHeadsetConnectionStateChanged(intent)
                    }
                }
            }
        }
    }

    /**
     * On a volume key press this takes audio focus back and unmutes both the page video and the
     * player.
     */
    private val audioGainCallback: (Unit) -> Unit = {
        viewModel.gainAudioFocus()
        gainAudio()
        webView.setVideoMute(false)
        mute(false)
    }

    /**
     * The callback is wrapped with throttleFirst over 300 ms on lifecycleScope and created on
     * first use.
     */
    private val audioGainThrottle by lazy { throttleFirst(300L, lifecycleScope, audioGainCallback) }

    /**
     * When getNotchHeight converts to 0 pixels, the status bar height is used instead, so rotated
     * layouts always keep some margin on the notch side.
     */
    private val notchHeight: Int
        get() = getNotchHeight(this).toPx(this).toInt().run {
            if (this == 0) {
                statusBarHeight
            } else {
                this
            }
        }

    private val statusBarHeight: Int
        get() = getStatusBarHeight(this).toPx(this).toInt()

    companion object {
        private const val ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"
        private const val EXTRA_WEB_URL = "url"

        // The intent brings an existing player to the top and reuses it through onNewIntent. On
        // API 21 and above it also opens as its own document task. The open animation is skipped
        // when no preview transition options are set.
        @JvmStatic
        fun intent(context: Context, webViewUrl: String): Intent = Intent(context, IxmeRioPlayerActivity::class.java).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            } else {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            if(IxmeRio.getActivityOptionsCompatForPreviewTransitionAnimation() == null) addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            putExtra(EXTRA_WEB_URL, webViewUrl)
        }
    }
}
