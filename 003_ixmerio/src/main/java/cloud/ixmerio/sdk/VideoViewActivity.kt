/*
 * Hosts the video player screen: a web page in IxmeRioPlayerWebView drives playback through
 * VideoViewPresenter, which calls back through VideoViewContract.View to control the
 * IxmeRioExoPlayer beneath the page, the poster images, orientation and picture-in-picture. Local
 * SDK broadcasts (close, PiP, full screen, command messages, user change) and platform broadcasts
 * (headset, Bluetooth, phone state, noisy audio) are routed to the presenter or to minimize and
 * close. initializeViews builds the landing URL from the current intent and reloads the page,
 * rebuilding the native player when the ak or ck query values change. onCreate applies the theme
 * before setContentView and exits through finish, which routes to close, when IxmeRio has no
 * handler or no query parameters; onDestroy removes the receivers and the IxmeRio listeners.
 * Preview launches open straight into PiP with zero volume and become a normal session once the
 * PiP window is expanded.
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
import android.content.DialogInterface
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
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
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
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getRotation
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.hideSystemUI
import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.makeStatusBarTransparent
import cloud.ixmerio.sdk.common.extension.showSystemUI
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.extension.mccMnc
import cloud.ixmerio.sdk.extension.showAlertDialog
import cloud.ixmerio.sdk.extension.showConfirmDialog
import cloud.ixmerio.sdk.ui.PosterImageView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

class VideoViewActivity : IxmeRioBaseActivity(), VideoViewContract.View {

    /**
     * Lazy, so each system service is looked up once, on first use; the telephony manager serves
     * both call-state listening and the mccmnc value appended to the landing URL.
     */
    private val telephonyManager: TelephonyManager by lazy {
        getSystemService(TELEPHONY_SERVICE) as TelephonyManager
    }

    private val appOpsManager: AppOpsManager by lazy {
        getSystemService(APP_OPS_SERVICE) as AppOpsManager
    }

    private val activityManager: ActivityManager by lazy {
        getSystemService(ACTIVITY_SERVICE) as ActivityManager
    }

    /**
     * Looked up on first access and then cached, so the first touch must come after setContentView
     * in onCreate; the presenter below is built around this same view instance.
     */
    internal val webView: IxmeRioPlayerWebView by lazy { findViewById(R.id.webView) }

    /**
     * Built on first use with this activity and the player web view; the presenter's contract
     * callbacks come back to the overrides further down.
     */
    internal val presenter: VideoViewPresenter by lazy {
        VideoViewPresenter(this, this, webView)
    }

    /**
     * At most one position poller exists at a time: startDurationCheck stops and replaces it, and
     * releasePlayer stops and clears it.
     */
    private var progressTracker: ProgressTracker? = null
    /**
     * These lateinit views are assigned in onCreate right after setContentView; a contract
     * callback that reaches them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var backgroundImageView: IxmeRioWebViewPosterImageView
    internal lateinit var transitionImageView: PosterImageView
    private lateinit var playerView: IxmeRioExoPlayer
    private lateinit var progressBar: ProgressBar
    private lateinit var imageProgress: ImageView
    /**
     * Assigned only when IxmeRio.animationImageDrawable is nonzero; each use below sits behind
     * that same check, since reading it otherwise throws.
     */
    private lateinit var animationDrawable: AnimationDrawable
    internal lateinit var errorImageView: PosterImageView

    /**
     * True for a preview launch that opens directly in PiP with the volume forced to zero; set
     * from the intent in onCreate and in ACTION_CHANGE_USER, and cleared once the user expands the
     * PiP window. The let blocks that read it skip their work when it is null.
     */
    private var isPreviewPip: Boolean? = false
    /**
     * Mirrors the system PiP state, but is only updated in onPictureInPictureModeChanged while the
     * lifecycle is at least STARTED; layout and orientation calls check it to stay out of the way
     * while the window is small.
     */
    private var isPipMode: Boolean = false
    private var isMuted: Boolean = false
    /**
     * The last size pushed by setVideoPosition, kept so leaving PiP can restore the landscape
     * layout; resetInternalProperty clears it.
     */
    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Written only by the orientation listener's rotation task, which shifts the old value into
     * preRotation before storing the new Surface rotation.
     */
    private var currentRotation = 0
    private var preRotation = 0
    private var orientationListener: OrientationEventListener? = null
    private var screenRealRotation: Int = Configuration.ORIENTATION_UNDEFINED


    /**
     * Handed to debounce when leaving PiP for a landscape video, so the forced orientation is
     * released 500 ms after the last PiP-exit callback.
     */
    private val requestedOrientationTask: (Unit) -> Unit = {
        lifecycleScope.launch {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.let {
                log("Video Rotation Screen Enabled", "$it")
                requestedOrientation = it
            }
        }
    }

    /**
     * Separate locks let the presenter's share sheet and the IxmeRio custom share sheet throttle
     * independently.
     */
    private val shareLock = AtomicBoolean(false)
    private val shareCustomLock = AtomicBoolean(false)

    /**
     * Created on first use; sent text goes straight to the presenter, and the hint and button
     * label start from string resources until setChatInputViewInfo overrides them along with a
     * maximum length.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(this, object : IxmeRioChatInputDialog.IxmeRioChatInputSendListener {
            override fun onSend(content: String) = presenter.sendChatMessage(content)
        }).apply {
            setHint(getString(R.string.ixmerio_hint_chat_input))
            setSendBtnText(getString(R.string.ixmerio_bt_send))
        }
    }

    /**
     * Hold the raw x and y last passed to setVideoPosition, before the toDp conversion applied to
     * the views.
     */
    private var landscapeVideoX: Int = 0
    private var landscapeVideoY: Int = 0

    private val statusBarHeight: Int
        get() = getStatusBarHeight().toPx(this).toInt()

    // Falls back to the status bar height when no notch is reported
    private val notchHeight: Int
        get() = getNotchHeight().toPx(this).toInt().let {
            if (it == 0) statusBarHeight else it
        }


    /**
     * Handles the SDK's own local broadcasts, registered in registerReceiver and removed in
     * onDestroy; each action maps to a status change, a player command or a re-run of
     * initializeViews.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            debug("onReceive() : action = ${intent?.action}")
            intent?.let { intentTemp ->
                when ( intentTemp.action ) {
                    // Acts only when the SDK is not already Full: it marks the status and starts
                    // this activity with FLAG_ACTIVITY_NEW_TASK and the enterFull extra, which
                    // makes initializeViews return without touching the page.
                    ACTION_FULL -> {
                        if(intentTemp.action == ACTION_FULL && IxmeRio.getStatus() != IxmeRio.Status.Full) {
                            IxmeRio.setStatus(IxmeRio.Status.Full)
                            val intentFull = Intent(context, VideoViewActivity::class.java)
                            intentFull.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intentFull.putExtra("enterFull", true)
                            startActivity(intentFull)
                        }
                    }
                    // Same guard for PiP: a second broadcast while the status is already PIP does
                    // nothing.
                    ACTION_PIP -> {
                        if(intentTemp.action == ACTION_PIP && IxmeRio.getStatus() != IxmeRio.Status.PIP) {
                            IxmeRio.setStatus(IxmeRio.Status.PIP)
                            minimize()
                        }
                    }
                    ACTION_CLOSE -> close()
                    ACTION_SEND_COMMAND_MESSAGE -> {
                        val command = intentTemp.getStringExtra("command")
                        val payload = intentTemp.getStringExtra("payload")
                        presenter.sendCommandMessage(command, payload)
                    }
                    // Swaps in the broadcast intent as the activity intent with webViewProgress
                    // forced to false, so the reload started by initializeViews does not show the
                    // loading indicator from onProgressChanged.
                    ACTION_CHANGE_USER -> {
                        this@VideoViewActivity.apply {
                            isPreviewPip = intentTemp.getBooleanExtra("isPreviewPip", false)
                            intentTemp.putExtra("webViewProgress", false)
                            this@VideoViewActivity.intent = intentTemp
                            initializeViews(this@VideoViewActivity.intent)
                        }
                    }
                }
            }
        }
    }
    private val bluetoothManager: BluetoothManager by lazy {
        getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    }

    /**
     * Maps the three TelephonyManager call states onto presenter calls; any other state value is
     * ignored. It is attached from the PHONE_STATE broadcast and detached with LISTEN_NONE in
     * onDestroy.
     */
    private val phoneStateListener: PhoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                debug("PhoneStateListener().onCallStateChanged() = $state")
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        presenter.callStateIdle()
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        presenter.callStateOffHook()
                    }
                    TelephonyManager.CALL_STATE_RINGING -> {
                        presenter.callStateRinging()
                    }
                }
            }
        }
    }

    /**
     * Receives platform broadcasts registered on the activity context; each case except phone
     * state forwards to the presenter.
     */
    private val systemReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            debug("onReceive() : action = ${intent?.action}")
            intent?.let { intentTemp ->
                when (intentTemp.action) {
                    // Headset plug events arriving before the presenter has a video are dropped.
                    AudioManager.ACTION_HEADSET_PLUG -> {
                        if (presenter.isVideoInitialized) presenter.headsetPlugAction(intentTemp)
                    }
                    // Call-state changes reach the presenter only after a PHONE_STATE broadcast
                    // has attached the listener here; each such broadcast calls listen again.
                    TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                    }
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                        val defaultAdapter = bluetoothManager.adapter
                        // getProfileConnectionState reports DISCONNECTED, CONNECTING, CONNECTED or
                        // DISCONNECTING; the intent is forwarded when the HEADSET or A2DP profile
                        // is settled at connected or disconnected, and skipped while both are
                        // mid-transition.
                        if (defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                            defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED ||
                            defaultAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                            defaultAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_DISCONNECTED) {
                            presenter.bluetoothHeadsetConnectionStateChanged(intentTemp)
                        }
                    }
                    // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio output is about to move
                    // back to the device speaker, such as on unplugging headphones; it is reported
                    // through headsetOff.
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                        presenter.headsetOff()
                    }
                }
            }
        }
    }

    /**
     * Run on volume key presses: asks the presenter to take audio focus, then has the player gain
     * audio.
     */
    private val audioGainCallback: (Unit) -> Unit = {
        presenter.gainAudioFocus()
        gainAudio()
    }
    /**
     * Built lazily with a 300 ms window on the lifecycle scope and invoked from dispatchKeyEvent
     * for volume keys.
     */
    private val audioGainThrottle by lazy { throttleFirst(300L, lifecycleScope, audioGainCallback) }

    /**
     * Prefixes the class name and appends the value only when it is non-empty, e.g. log("a", "b")
     * logs VideoViewActivity::a >> b.
     */
    private fun log(message: String, value: String = "") {
        debug("VideoViewActivity::${message} ${ if (value.isNotEmpty()) ">> $value" else "" }")
    }

    /**
     * Builds the landing URL and loads it when it differs from the current page. It runs from
     * onCreate, onNewIntent, onConfigurationChanged, ACTION_CHANGE_USER and on expanding a
     * preview, so it has to tolerate repeated calls for the same intent.
     */
    private fun initializeViews(intent: Intent?) {
        log("initializeViews")
        // The intent sent from ACTION_FULL carries only enterFull and no url, so the page is left
        // as it is.
        if (intent?.getBooleanExtra("enterFull", false) == true) return
        // Falls back to the page currently shown, then to an empty string.
        var url = intent?.getStringExtra("url")?:webView.url?:""
        // Query parameters are appended in a fixed order: preview flag, tablet aspect flag, then
        // device info. A preview hides the page so only the player shows in the PiP window.
        isPreviewPip?.let { isPreviewTemp ->
            debug("isPreviewPip =>> ${isPreviewPip == true }")
            when (isPreviewTemp) {
                true -> {
                    url = "$url&preview=1"
                    hideWebView()
                }

                false -> {
                    showWebView()
                }
            }

            // The resize mode follows the same preview and tablet rules as the URL parameters.
            setResizeMode()

            if(!isPreviewTemp && isTablet()) {
                // The ebay flavor always sends keepAspectOnTabletPortrait=false. Other flavors
                // follow IxmeRio.isKeepAspectOnTabletPortrait().
                val tabletPortraitParam = if( BuildConfig.FLAVOR == "ebay" || !IxmeRio.isKeepAspectOnTabletPortrait()) "&keepAspectOnTabletPortrait=false" else "&keepAspectOnTabletPortrait=true"
                url+= tabletPortraitParam
            }

            // Appended on every run, after the preview and tablet parameters.
            url += deviceInfo()
        }

        // Loading is skipped when the built URL equals the current page URL, so a repeated call
        // that builds the same URL does not reload.
        if (url.isNotEmpty() && webView.url != url) {
            log("initializeViews", "player url = $url")
            IxmeRioLogViewer.addFixedLog("player landing url >> $url")
            // The native player is rebuilt before loading when there was no previous page, when
            // the ak or ck query value changes, or when parsing throws; otherwise the existing
            // player survives the page reload. E.g. going from ak=1&ck=2 to ak=1&ck=3 resets it,
            // while a change only in preview does not.
            try {
                val prevUrl = webView.url
                if (prevUrl == null) {
                    resetPlayer()
                } else {
                    val uriPrev = Uri.parse(prevUrl)
                    val uriNext = Uri.parse(url)
                    if (uriPrev.getQueryParameter("ak") != uriNext.getQueryParameter("ak") ||
                        uriPrev.getQueryParameter("ck") != uriNext.getQueryParameter("ck") ) {
                        resetPlayer()
                    }
                }
            } catch (e: Exception) {
                resetPlayer()
                log("initializeViews", "Exception = $e")
            }
            // Reached in every branch above, including after a parse failure.
            webView.loadUrl(url)
        }
    }



    /**
     * Copies the given params into fresh ConstraintLayout params for each of the three stacked
     * views, so the player, poster and error image share one size.
     */
    private fun setPlayerViewLayoutParamsForLandscape(params: ViewGroup.LayoutParams) {
        playerView.layoutParams = ConstraintLayout.LayoutParams(params)
        backgroundImageView.layoutParams = ConstraintLayout.LayoutParams(params)
        errorImageView.layoutParams = ConstraintLayout.LayoutParams(params)
    }

    /**
     * Moves the three stacked views together; setting View.x and View.y adjusts their translation
     * so they appear at these coordinates in the parent.
     */
    private fun setPlayerViewPositionForLandscape(x: Float, y: Float) {
        playerView.x = x
        playerView.y = y
        backgroundImageView.x = x
        backgroundImageView.y = y
        errorImageView.x = x
        errorImageView.y = y
    }

    /**
     * Chooses how the player crops the video: ZOOM for previews and phones; on tablets FIT when
     * isKeepAspectOnTabletPortrait() is true and ZOOM otherwise, with both flavor branches making
     * the same choice. A null isPreviewPip leaves the mode unchanged.
     */
    private fun setResizeMode() {
        isPreviewPip?.let { isPreviewTemp ->
            if (isPreviewTemp) {
                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            } else {
                if (isTablet()) {
                    if (BuildConfig.FLAVOR == "ebay") {
                        if (IxmeRio.isKeepAspectOnTabletPortrait()) {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        } else {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        }
                    } else {
                        if (IxmeRio.isKeepAspectOnTabletPortrait()) {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        } else {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        }
                    }
                } else {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                }
            }
        }
    }

    /**
     * SDK actions go through LocalBroadcastManager, which delivers only broadcasts sent inside
     * this process; platform actions need a normal context registration. Both are undone in
     * onDestroy.
     */
    private fun registerReceiver() {
        val activityIntentFilter = IntentFilter()
        activityIntentFilter.addAction(ACTION_CLOSE)
        activityIntentFilter.addAction(ACTION_SEND_COMMAND_MESSAGE)
        activityIntentFilter.addAction(ACTION_PIP)
        activityIntentFilter.addAction(ACTION_FULL)
        activityIntentFilter.addAction(ACTION_CHANGE_USER)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, activityIntentFilter)

        val systemIntentFilter = IntentFilter()
        systemIntentFilter.addAction(ACTION_PHONE_STATE)
        systemIntentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG)
        systemIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        systemIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(systemReceiver, systemIntentFilter)
    }

    /**
     * Does nothing while in PiP so the page stays hidden over the small window; clearAnimation
     * cancels a running fade-out whose end would otherwise hide it again.
     */
    internal fun showWebView() {
        if(isPipMode) return
        webView.clearAnimation()
        webView.visibility = View.VISIBLE
    }

    /**
     * Fades the page back in after PiP; the start offset is 300 ms for a landscape video and 400
     * ms otherwise, and 500 ms after the fade starts the player replaces the poster through
     * showPlayerView.
     */
    private fun showWebViewAnimation(){
        webView.clearAnimation()
        with(webView) {
            val anim = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in).apply {
                startOffset = if(presenter.isLandscapeVideo()) 300L else 400L
                setAnimationListener(object: Animation.AnimationListener{
                    override fun onAnimationStart(p0: Animation?) {
                        lifecycleScope.launch {
                            delay(500)
                            showPlayerView()
                        }
                    }
                    override fun onAnimationEnd(p0: Animation?) {}
                    override fun onAnimationRepeat(p0: Animation?) {}
                })
            }
            startAnimation(anim)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the web view laid out, so its page keeps its size while
     * hidden.
     */
    private fun hideWebView() {
        webView.clearAnimation()
        webView.visibility = View.INVISIBLE
    }

    /**
     * Fade-out with a 100 ms offset that leaves the view INVISIBLE once the animation ends.
     */
    private fun hideWebViewAnimation() {
        webView.clearAnimation()
        with(webView){
            val anim = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_out).apply {
                startOffset = 100
            }
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    lifecycleScope.launch {
                        webView.visibility = View.INVISIBLE
                    }
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            startAnimation(anim)
        }
    }

    /**
     * Used when a swipe-down on a landscape video arrives while the screen is landscape: the
     * screen returns to portrait instead of entering PiP.
     */
    private fun toPortrait(){
        setScreenOrientation(Orientation.PORTRAIT)
        showSystemUI()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun initWebView(webView: WebView) {
        (webView as? IxmeRioPlayerWebView)?.apply {
            // Swipe-down minimises only when IxmeRio has PiP enabled and the presenter allows it;
            // a landscape video shown in landscape is first rotated to portrait, so a second swipe
            // reaches PiP.
            setOnSwipeDown {
                if(!IxmeRio.isEnabledPictureInPictureMode()) return@setOnSwipeDown
                if(presenter.isSwipeDown()) {
                    if(presenter.isLandscapeVideo() && this@VideoViewActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        toPortrait()
                    } else {
                        IxmeRio.log("swipe_pip_mode", IxmeRioLog.Feature.ACTION)
                        minimize()
                    }
                }
            }
            setEvaluateLogListener {
                debug(it)
            }
        }

        (webView as? IxmeRioPlayerWebView)?.apply {
            // Pinches change how the video fills the screen only in landscape: IN fits the whole
            // frame, OUT zooms to fill. In portrait the first pinch turns pinch handling off on
            // the web view.
            setOnPinchInOutListener(object : IxmeRioPlayerWebView.OnPinchInOutListener{
                override fun onPinch(pinch: IxmeRioPlayerWebView.Pinch) {
                    if(this@VideoViewActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
                        setCanPinchInOut(false)
                    }else{
                        when(pinch) {
                            IxmeRioPlayerWebView.Pinch.IN -> {
                                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                            }
                            IxmeRioPlayerWebView.Pinch.OUT -> {
                                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                            }
                            else -> {}
                        }
                    }
                }
            })
        }

        // Routes JavaScript alert and confirm to native dialogs; returning true tells WebView the
        // answer will come through JsResult, which must be confirmed or cancelled for the page
        // script to continue.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                this@VideoViewActivity.showAlertDialog(message){
                    result?.confirm()
                }
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                this@VideoViewActivity.showConfirmDialog(message, {
                    result?.confirm()
                }, {
                    result?.cancel()
                })
                return true
            }

            // Shows the loading indicator only for non-preview sessions while the intent's
            // webViewProgress extra is still true (default true); onPageFinished sets it false, so
            // later loads stay silent. The animated image replaces the progress bar when a
            // drawable is configured.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                isPreviewPip?.let { isPreviewTemp ->
                    if(!isPreviewTemp && intent.getBooleanExtra("webViewProgress",true) && newProgress < 100) {
                        if (IxmeRio.animationImageDrawable != 0) {
                            imageProgress.visibility = View.VISIBLE
                            animationDrawable.start()
                        } else {
                            progressBar.visibility = View.VISIBLE
                        }
                    }
                }
                // Both indicators are hidden at 100 whatever the preview state.
                if (newProgress == 100) {
                    if (IxmeRio.animationImageDrawable != 0) {
                        imageProgress.visibility = View.GONE
                        animationDrawable.stop()
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            }

        }
        // On page finish both indicators are hidden and webViewProgress=false is written into the
        // activity intent.
        webView.webViewClient = object : IxmeRioWebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                imageProgress.visibility = View.GONE
                if (IxmeRio.animationImageDrawable != 0) {
                    animationDrawable.stop()
                }
                intent = intent.putExtra("webViewProgress", false)
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // shouldInterceptRequest runs off the UI thread, so the interface removal is
                // posted to the view. Once any http-scheme request is seen, the page loses
                // IxmeRioAppInterface.
                if (request?.url?.scheme == "http" && view != null) {
                    view.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Older string-URL overload with the same http check as the request-based one above.
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                if (Uri.parse(url)?.scheme == "http" && view != null) {
                    view.post {
                        view.removeJavascriptInterface("IxmeRioAppInterface")
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        // Exposes the app bridge to the page under the name IxmeRioAppInterface, the same name the
        // interceptors remove.
        webView.addJavascriptInterface(IxmeRioAppInterface(webView, presenter), "IxmeRioAppInterface")

    }

    /**
     * PiP counts as allowed only on Android O and later and when this package's picture-in-picture
     * app op is MODE_ALLOWED; Q and later use unsafeCheckOpNoThrow in place of checkOpNoThrow. The
     * user can switch the op off in system settings, so the answer can change between calls.
     */
    private fun isAllowedPip(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppOpsManager.MODE_ALLOWED == appOpsManager.unsafeCheckOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            Process.myUid(),
                            packageName
                    )
                } else {
                    AppOpsManager.MODE_ALLOWED == appOpsManager.checkOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            Process.myUid(),
                            packageName
                    )
                }
    }

    /**
     * Enters PiP by hiding the page and letting setPipRatio hand the ratio to the presenter.
     * isSkipped, true by default, also brings the host app's task forward; onUserLeaveHint passes
     * false. When PiP is not allowed, a confirm dialog offers to open this app's PiP settings
     * screen and then shows a toast with the app label.
     */
    private fun minimize(isSkipped: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip()) {
                hideWebView()
                setPipRatio()
                if(isSkipped) { pullUpClientApp() }
            } else {
                debug("Picture-in-Picture not allowed.")
                showConfirmDialog(getString(R.string.ixmerio_alert_move_to_pip_settings), {
                    val permissionIntent = Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS")
                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    permissionIntent.data = Uri.fromParts("package", packageName, null)
                    startActivity(permissionIntent)
                    try {
                        Toast.makeText(this,
                            getString(R.string.ixmerio_alert_move_to_pip_settings_text, applicationInfo.loadLabel(packageManager).toString()),
                            Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        error(e)
                    }
                })
            }
        } else {
            // Below O, a configured NOT_SUPPORT_PIP message is shown. Without one,
            // UNSUPPORTED_OS_PIP_MODE is reported through IxmeRio.onError.
            val message = IxmeRio.getUiMessage(IxmeRio.UiMessageType.NOT_SUPPORT_PIP)
            if(message == null) {
                IxmeRioError.UNSUPPORTED_OS_PIP_MODE.apply {
                    IxmeRio.onError(this@VideoViewActivity, this.code, this.message)
                }
            } else {
                showAlertDialog(message)
            }
        }
    }

    /**
     * Chooses the PiP width:height from IxmeRio.getPIPRatio and the video orientation, defaulting
     * to 16:9. For a landscape video RATIO_2X3 gives 3:2 and a portrait video gets 2:3; RATIO_1X1
     * is square either way. The third argument is true only when not yet in PiP.
     */
    private fun setPipRatio(){
        if (!isAllowedPip()) return
        val isLandscapeVideo: Boolean = presenter.isLandscapeVideo()
        var width = 16
        var height = 9
        val ratio = IxmeRio.getPIPRatio()
        when (ratio) {
            IxmeRioPIPRatio.RATIO_1X2 -> {
                width = if (isLandscapeVideo) 2 else 1
                height = if (isLandscapeVideo) 1 else 2
            }
            IxmeRioPIPRatio.RATIO_2X3 -> {
                width = if (isLandscapeVideo) 3 else 2
                height = if (isLandscapeVideo) 2 else 3
            }
            IxmeRioPIPRatio.RATIO_3X4 -> {
                width = if (isLandscapeVideo) 4 else 3
                height = if (isLandscapeVideo) 3 else 4
            }
            IxmeRioPIPRatio.RATIO_1X1 -> {
                width = 1
                height = 1
            }
            else -> {
                width = if (isLandscapeVideo) 16 else 9
                height = if (isLandscapeVideo) 9 else 16
            }
        }

        presenter.setRatio(width, height, !isPipMode)
    }


    /**
     * On Android M and later, moves the host app's launcher task in front. If no task has a
     * launcher base intent, each task whose base activity is not this one is moved to front in
     * list order. Below M nothing happens; any exception is logged.
     */
    private fun pullUpClientApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val appTaskList = activityManager.appTasks
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    var appTaskInfo: ActivityManager.AppTask? = null
                    for (appTask in appTaskList) {
                        val baseIntent = appTask.taskInfo.baseIntent
                        val categories = baseIntent.categories
                        if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                            appTaskInfo = appTask
                            break
                        }
                    }
                    if (appTaskInfo != null) {
                        appTaskInfo.moveToFront()
                    } else {
                        for (appTask in appTaskList) {
                            val baseActivity = appTask.taskInfo.baseActivity
                            val taskTopActivity = baseActivity?.className
                            // Tasks rooted at this activity are skipped, so the player's own task
                            // is not among those brought forward.
                            val isTaskRootActivity = taskTopActivity?.equals(VideoViewActivity::class.java.name) == true
                            if (isTaskRootActivity) continue
                            if (appTask.taskInfo.baseActivity != null) {
                                appTask.moveToFront()
                            }
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            error(e)
        }
    }

    /**
     * Readable names for the debug log in onPlaybackStateChanged.
     */
    private fun playbackStateToString(state: IxmeRioExoPlayer.State): String {
        return when (state) {
            IxmeRioExoPlayer.State.STATE_IDLE -> "STATE_IDLE"
            IxmeRioExoPlayer.State.STATE_BUFFERING -> "STATE_BUFFERING"
            IxmeRioExoPlayer.State.STATE_READY -> "STATE_READY"
            IxmeRioExoPlayer.State.STATE_ENDED -> "STATE_ENDED"
            else -> "STATE_UNKNOWN"
        }
    }

    /**
     * Shares requested through IxmeRio's share listener use shareCustomLock; text is wrapped in an
     * ACTION_SEND chooser, while a ready intent is started as given.
     */
    private fun showShareCustomDialog(contents: String) {
        showShareSheet({
            this@VideoViewActivity.startActivity(Intent.createChooser(Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, contents)
            }, null))
        }, shareCustomLock)
    }

    private fun showShareCustomDialog(intent: Intent) {
        showShareSheet({
            startActivity(intent)
        }, shareCustomLock)
    }

    /**
     * getAndSet returns the old flag, so only the first tap passes; the lock is released 1.5 s
     * after the launch, dropping repeat taps in that window. onUserLeaveHint returns early while
     * shareLock is held, so the presenter's share sheet does not minimise the player;
     * shareCustomLock has no such check.
     */
    private inline fun showShareSheet(crossinline onClick: () -> Unit, shareLock: AtomicBoolean) {
        if (shareLock.getAndSet(true)) return

        lifecycleScope.launch {
            onClick.invoke()
            delay(1500)
            shareLock.set(false)
        }
    }

    /**
     * Volume is 0 for preview sessions or when muted, otherwise full.
     */
    private fun setVolumeMuted() {
        val volume = if ( isPreviewPip == true || isMuted ) 0.0f else 1.0f
        playerView.setVolume(volume)
    }

    // Crops the visible rect around its center to the requested width:height ratio
    private fun getSourceRectHint(width: Int, height: Int, globalRect: Rect): Rect {
        val globalWidth = globalRect.right - globalRect.left
        val globalHeight = globalRect.bottom - globalRect.top

        // Integer division runs left to right, so the width is divided first. Example: a 1080x1920
        // rect with 16:9 gives dstHeight 1080/16*9 = 67*9 = 603 and dstWidth 3413; 1920 > 603, so
        // the rect is cut to rows centred on y 960, top 659 and bottom 1261.
        val dstHeight = globalWidth / width * height
        val dstWidth = globalHeight * width / height

        if (globalHeight > dstHeight) {
            val verticalAdd = dstHeight / 2
            globalRect.set(
                globalRect.left,
                (globalRect.exactCenterY()).toInt() - verticalAdd,
                globalRect.right,
                (globalRect.exactCenterY()).toInt() + verticalAdd
            )
        } else {
            val horizontalAdd = dstWidth / 2
            globalRect.set(
                globalRect.exactCenterX().toInt() - horizontalAdd,
                globalRect.top,
                globalRect.exactCenterX().toInt() + horizontalAdd,
                globalRect.bottom
            )
        }

        // The passed rect is modified in place and returned, so the caller gets back the same
        // instance.
        return globalRect
    }



    /**
     * Routes the enum through the string overload, so both paths share the window flag and system
     * bar handling.
     */
    private fun setScreenOrientation(orientation: Orientation) {
        setScreenOrientation(orientation.text)
    }



    /**
     * Replaces any running tracker, then polls the player every 500 ms and reports seconds to the
     * presenter: a position of 2500 ms arrives as 2.5.
     */
    private fun startDurationCheck() {
        progressTracker?.stop()
        progressTracker = null
        progressTracker = ProgressTracker(
            player = playerView,
            positionListener = object : ProgressTracker.PositionListener {
                override fun progress(position: Long) {
                    presenter.videoTimeUpdated(position.toFloat() / 1000)
                }
            })
        progressTracker?.start()
    }


    /**
     * Builds the suffix appended to the landing URL; only the model is URL-encoded, so a model
     * with a space such as AB 12 becomes AB+12, while the OS release and mcc/mnc are inserted as
     * returned.
     */
    private fun deviceInfo(): String = let {
        val os = Build.VERSION.RELEASE
        val model = URLEncoder.encode(Build.MODEL, "UTF-8")
        val mcc_mnc = telephonyManager.mccMnc()

        log("deviceInfo", "osVersion=$os, model=$model, mcc_mnc=$mcc_mnc")

        "&osType=a&osVersion=$os&device=$model&mccmnc=$mcc_mnc"
    }





    /**
     * For a landscape video the system bars are matched to the current orientation after an
     * IxmeRio custom dialog closes: shown in portrait, hidden in landscape. Portrait videos leave
     * them alone.
     */
    private fun onCustomDialogDismiss(self: VideoViewActivity, presenter: VideoViewPresenter, it: DialogInterface) {
        if(presenter.isLandscapeVideo()) {
            if (self.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                self.showSystemUI()
            } else {
                self.hideSystemUI()
            }
        }
    }

    /**
     * Same system bar handling as onCustomDialogDismiss, preceded by telling the presenter the
     * keyboard is gone.
     */
    private fun onChatInputDismiss(
        self: VideoViewActivity,
        presenter: VideoViewPresenter,
        it: DialogInterface
    ) {
        presenter.onKeyboardHide()
        if(presenter.isLandscapeVideo()) {
            if (self.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                self.showSystemUI()
            } else {
                self.hideSystemUI()
            }
        }
    }

    /**
     * Event code 404 hides the player in favour of the poster, but only when the player reports a
     * negative duration.
     */
    private fun onPlayerEvent(self: VideoViewActivity, eventCode: Int) {
        if (eventCode == 404) {
            if (self.playerView.getDuration() < 0) {
                self.hidePlayerView()
            }
        }
    }

    /**
     * Detaches the viewer and drops IxmeRio's reference to it.
     */
    private fun onLogViewerClose(
        videoViewContainer: ConstraintLayout,
        it: IxmeRioLogViewer
    ) {
        videoViewContainer.removeView(it)
        IxmeRio.setLogViewer(null)
    }






    /**
     * Step order matters: the theme has to be applied before setContentView, and the lateinit
     * views and the lazy web view are only valid after it.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        log("onCreate")


        /*
         * 1. Register Receiver
         */
        registerReceiver()

        /*
         * 2. Intent Validation
         */
        isPreviewPip = intent?.getBooleanExtra("isPreviewPip", false)

        // A preview launch uses the transparent theme; a null flag leaves the manifest theme.
        isPreviewPip?.let { isPreviewTemp ->
            if(isPreviewTemp){ setTheme(R.style.IxmeRioSDKTransparent) }
            else{ setTheme(R.style.Theme_IxmeRioSDK) }
        }



        /*
         * 3. setContentView
         */
        setContentView(R.layout.activity_video_view_ixmerio)
        // Keeps the window background transparent under both themes.
        window.setBackgroundDrawableResource(R.drawable.ixmerio_transparent)



        IxmeRio.playerFragmentManager = supportFragmentManager

        backgroundImageView = findViewById<View>(R.id.backgroundImage) as IxmeRioWebViewPosterImageView
        transitionImageView = findViewById<View>(R.id.transitionImage) as PosterImageView
        playerView = findViewById<View>(R.id.playerView) as IxmeRioExoPlayer
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        imageProgress = findViewById<View>(R.id.ivProgress) as ImageView
        errorImageView = findViewById(R.id.errorImage)

        // On Lollipop and later the web view is given accessibility focus at start, the same
        // request checkAccessibility repeats in onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(!webView.isAccessibilityFocused){
                webView.performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null)
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
        }




        /*
         * 4. QueryParamList Exist Validation
         */
        val queryParamList = IxmeRio.queryParameters
        // Without a handler or any query parameter there is nothing to play: finish runs, which
        // here routes through close, and onCreate returns before any IxmeRio listener is set.
        if (IxmeRio.handler == null || queryParamList == null || queryParamList.isEmpty()) {
            Log.e("IxmeRio", "IxmeRio handler not set.")
            finish()
            return
        }

        /*
         * 5. TransitionBitmap Exist Validation
         */
        IxmeRio.transitionBitmap?.let { bitmap ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
            }
            // A bitmap left by the launching screen is shown over the player until the first frame
            // renders, then cleared from IxmeRio so a later launch does not reuse it.
            transitionImageView.visibility = View.VISIBLE
            transitionImageView.show(
                isTablet() && IxmeRio.isKeepAspectOnTabletPortrait()
            )
            transitionImageView.setImage(bitmap, false)
            playerView.setBackgroundColor(Color.TRANSPARENT)
            IxmeRio.transitionBitmap = null
        }


        /*
         * 6. Hide Preview Popup And Register Activity Listener
         */
        IxmeRio.hidePreviewPopup()
        IxmeRio.registerActivityListener()


        /*
         * 7. Use Custom Color In ProgressBar
         */
        val progressBarColor = IxmeRio.progressColor
        // IxmeRio.progressColor is a color int; 0 means no custom color.
        if (progressBarColor != 0) {
            // BlendModeColorFilter needs Android Q; older versions use the matching PorterDuff
            // SRC_IN filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilter(
                    IxmeRio.progressColor,
                    BlendMode.SRC_IN
                )
            } else {
                progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
                    IxmeRio.progressColor,
                    PorterDuff.Mode.SRC_IN
                )
            }
        }


        /*
         * 8. Use Image In ProgressBar
         */
        if (IxmeRio.animationImageDrawable != 0) {
            // The configured drawable has to be an AnimationDrawable, since the background is cast
            // to one; it then replaces the progress bar in the web view progress callbacks.
            imageProgress.background = ContextCompat.getDrawable(
                this,
                IxmeRio.animationImageDrawable
            )
            animationDrawable = imageProgress.background as AnimationDrawable
        }


        /*
         * 9. Audio Control
         */
        playerView.setOnAudioFocusChangeListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener{
            // Player focus changes are reported to the presenter.
            override fun onGain() { presenter.gainAudioFocus() }
            override fun onLoss() { presenter.lossAudioFocus() }
        })

        IxmeRio.setOnAudioMuteListener(object: OnAudioMuteListener{
            override fun onMute() {
                // With mixed audio enabled, mute and unmute requests from IxmeRio are ignored.
                if(IxmeRio.isMixWithOthers()) return
                presenter.sendWebVideoMute(true)
                mute(true)
            }

            override fun onUnmute() {
                if(IxmeRio.isMixWithOthers()) return
                presenter.sendWebVideoMute(false)
                mute(false)
            }

        })

        // Share requests from IxmeRio go through the custom share lock, separate from the
        // presenter's share sheet.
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

        IxmeRio.setOnCustomDialogDismissListener {
            onCustomDialogDismiss(
                this,
                presenter,
                it
            )
        }

        // Listeners and the JavaScript bridge are attached before initializeViews loads the first
        // URL.
        initWebView(webView)
        IxmeRio.setStatus(IxmeRio.Status.Full)

        initializeViews(intent)

        // A preview has to start in PiP; when PiP is not allowed, REQUIRED_PIP_MODE is reported
        // through IxmeRio.onError and the activity finishes.
        isPreviewPip?.let { isPreviewTemp ->
            if(isPreviewTemp) {
                if(isAllowedPip()) {
                    minimize()
                } else {
                    IxmeRioError.REQUIRED_PIP_MODE.apply {
                        IxmeRio.onError(this@VideoViewActivity, this.code, this.message)
                        finish()
                    }
                }
            }
        }

        // The presenter's onCreate runs only for normal sessions; a null isPreviewPip skips it as
        // well.
        if (isPreviewPip == false) { presenter.onCreate() }

        // FLAG_SECURE blocks screenshots and screen recording of the player window unless IxmeRio
        // enables capture.
        if (!IxmeRio.isPlayerScreenCaptureEnabled()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }


        IxmeRio.log("player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to if(isPipMode) "pip" else "normal"))

        IxmeRioLogViewer.addFixedLog("APP Version = ${IxmeRio.getAppVersion()}")
        IxmeRioLogViewer.addFixedLog("SDK Version = ${IxmeRio.getSDKVersion()}")

        presenter.setLifecycleObserver(this)

    }

    /**
     * If the screen is already landscape, the system bars are hidden and the orientation locked to
     * sensor landscape. It then creates an orientation listener that, for landscape videos only,
     * turns the device angle into a Surface rotation and sends the safe area when that rotation
     * agrees with the current configuration.
     */
    override fun setLandscapeMode() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUI()
            setScreenOrientation(Orientation.LANDSCAPE)
        }
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (!presenter.isLandscapeVideo()) return

                var rotation: Int = 0
                // Angles map in 90-degree bands: 315 to 44 gives ROTATION_0, 45 to 134
                // ROTATION_270, 135 to 224 ROTATION_180, 225 to 314 ROTATION_90; e.g. 100 degrees
                // gives ROTATION_270.
                if (orientation >= 315 || orientation < 45) {
                    rotation = Surface.ROTATION_0
                } else if (orientation >= 45 && orientation < 135) {
                    rotation = Surface.ROTATION_270
                } else if (orientation >= 135 && orientation < 225) {
                    rotation = Surface.ROTATION_180
                } else if (orientation >= 225 && orientation < 315) {
                    rotation = Surface.ROTATION_90
                } else {
                    rotation = -1
                }

                val rotationTask = {
                    preRotation = currentRotation
                    currentRotation = rotation

                    screenRealRotation = rotation

                    sendSafeAreaOnRotationChanged(rotation)
                }

                // Readings that disagree with the configuration, such as ROTATION_0 while the
                // layout is still landscape, are ignored until the system has rotated the layout.
                if ((resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) ||
                    (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))) {

                    rotationTask.invoke()
                }
            }
        }

        // Devices that cannot detect orientation are left with the listener disabled; onResume and
        // onPause toggle it after this.
        if (orientationListener?.canDetectOrientation() == true) {
            orientationListener?.enable()
        }
    }

    /**
     * For landscape videos, keeps the requested orientation and system bars in step with the new
     * configuration, skipping the orientation lock in PiP, then closes the chat input and resends
     * the safe area for the display rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if(presenter.isLandscapeVideo()) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (!isPipMode) {
                        setScreenOrientation(Orientation.PORTRAIT)
                    }
                    showSystemUI()
                }

                Configuration.ORIENTATION_LANDSCAPE -> {
                    hideSystemUI()
                    if (!isPipMode) {
                        setScreenOrientation(Orientation.LANDSCAPE)
                    }
                }
            }
            chatInputDialog.dismiss()
            sendSafeAreaOnRotationChanged(getRotation())
        }

        // Portrait videos outside PiP re-run initializeViews, which reloads only if the built URL
        // changed.
        if (!isPipMode && !presenter.isLandscapeVideo()) {
            initializeViews(intent)
        }
    }

    /**
     * setIntent makes later reads of intent, such as the webViewProgress check, see the new
     * extras.
     */
    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)

        log("onNewIntent")
        setIntent(intent)
        initializeViews(intent)
    }

    /**
     * -1 is MATCH_PARENT, so the player, poster and error views fill the container again; the
     * saved landscape size is dropped and the resize mode recomputed.
     */
    override fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(-1, -1))
        landscapeLayoutParams = null
        setResizeMode()
    }

    override fun setStatusBarTransparent() {
        if(IxmeRio.isStatusBarTransparent()){
            makeStatusBarTransparent()
        }
    }


    override fun onStart() {
        super.onStart()
        log("onStart")
        presenter.onStart()
        // The screen reader state is re-sent each time the activity starts.
        checkAccessibility()
    }

    override fun onResume() {
        super.onResume()
        log("onResume")
        // The page is shown again unless this is a preview session, whose page stays hidden in
        // PiP.
        isPreviewPip?.let { isPreviewTemp ->
            if (!isPreviewTemp) showWebView()
        }
        // Re-enabled here because onPause disables it.
        if (orientationListener?.canDetectOrientation() == true) {
            orientationListener?.enable()
        }
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            hideSystemUI()
    }

    /**
     * Requests accessibility focus for the web view and sends SET_USE_SCREEN_READER with a
     * useScreenReader boolean, which is whether the web view ended up focused; below Lollipop it
     * is false.
     */
    override fun checkAccessibility() {
        presenter.sendCommandMessage(
            "SET_USE_SCREEN_READER",
            JSONObject().apply {
                put("useScreenReader", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(!webView.isAccessibilityFocused){
                        webView.performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null)
                        webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                    }
                    webView.isAccessibilityFocused
                } else {
                    false
                })
            }.toString()
        )
    }

    /**
     * The chat input closes and orientation tracking pauses whenever the activity is paused, which
     * includes entering PiP.
     */
    override fun onPause() {
        super.onPause()
        log("onPause")
        chatInputDialog.dismiss()
        orientationListener?.disable()
    }

    override fun onStop() {
        super.onStop()
        log("onStop")
        presenter.onStop()
    }

    /**
     * Clears the IxmeRio listeners so the SDK holds no callbacks into this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        // Receivers and the call-state listener are released before presenter.destroy, so their
        // callbacks stop reaching the presenter first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unregisterReceiver(systemReceiver)
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        IxmeRio.setOnAudioMuteListener(null)
        IxmeRio.setOnShareListener(null)
        IxmeRio.setOnCustomDialogDismissListener(null)
        presenter.destroy()
        IxmeRio.unregisterActivityListener()
        IxmeRio.release()
        IxmeRio.log("player_close", IxmeRioLog.Feature.ACTION, mapOf("type" to if(isPipMode) "pip" else "normal"))
        IxmeRioLogViewer.clearFixedLogs()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Until the presenter has a video, back behaves normally; after that the presenter
        // decides.
        if(!presenter.isVideoInitialized) super.onBackPressed()
        else presenter.onActivityBackPressed()
    }


    /**
     * Home or an app switch minimises to PiP without moving the host task, unless the presenter's
     * share sheet holds shareLock.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        log("onUserLeaveHint")
        if (shareLock.get()) return
        if (isAllowedPip()) minimize(false)
    }

    /**
     * Updates isPipMode and the presenter only while STARTED, then rearranges the views: entering
     * PiP fills the window with the player, hides the page and shows posters in PiP form; leaving
     * restores the saved landscape layout, fades the page in and turns a preview into a normal
     * session.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        log("onPictureInPictureModeChanged", "onPictureInPictureModeChanged : $isInPictureInPictureMode")
        IxmeRio.log(IxmeRioLogType.APP, "플레이어 윈도우 상태 : ${if(isInPictureInPictureMode) "pip" else "fullscreen" }")
        val state = lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            isPipMode = isInPictureInPictureMode
            presenter.onPIPModeChanged(isPipMode)
            if(!isInPictureInPictureMode && isRotationScreenEnabled() && presenter.isLandscapeVideo()) {
                // Debounced by 500 ms so several PiP exits close together release the orientation
                // once.
                debounce(500L, lifecycleScope, requestedOrientationTask).invoke(Unit)
            }
            if(isInPictureInPictureMode){
                IxmeRio.log("player_to_pip_mode", IxmeRioLog.Feature.ACTION)
            }else{
                IxmeRio.log("pip_to_player_mode", IxmeRioLog.Feature.ACTION)
            }
        }

        val isLandscapeVideo = presenter.isLandscapeVideo()
        if (isInPictureInPictureMode) {
            // A landscape video placed by setVideoPosition is reset to full size at 0,0 and the
            // orientation set to portrait for the PiP window.
            if (isLandscapeVideo) {
                setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                ))
                setPlayerViewPositionForLandscape(0f, 0f)
                setScreenOrientation(Orientation.PORTRAIT)
            }
            // Open IxmeRio dialog fragments close and the page hides so only the player shows in
            // PiP.
            IxmeRio.closeDialogFragment()
            hideWebView()

            // The background is transparent while playing in PiP and turns black again on leaving
            // it below.
            if(playerView.isPlaying()) { playerView.setBackgroundColor(Color.TRANSPARENT) }
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)

            backgroundImageView.showPipMode()
            errorImageView.showPipMode()
        } else {
            landscapeLayoutParams?.let { params ->
                if (isLandscapeVideo) {
                    setPlayerViewLayoutParamsForLandscape(params)
                }
            }

            // After 200 ms the posters return to their normal form, and a landscape video with
            // rotation enabled gets full sensor rotation.
            lifecycleScope.launch {
                delay(200)
                backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                errorImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                if (isLandscapeVideo && isRotationScreenEnabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }

            showWebViewAnimation()
            if(playerView.isPlaying()) { playerView.setBackgroundColor(Color.BLACK) }

            // A PiP exit that arrives below STARTED, as when the system stops the activity after
            // the PiP window is dismissed, closes the player.
            if (!state.isAtLeast(Lifecycle.State.STARTED)) { close() }

            // An expanded preview becomes a normal session: the flag is cleared in both the field
            // and the intent, and initializeViews reloads the page without preview=1.
            isPreviewPip?.let { isPreviewTemp ->
                if (isPreviewTemp) {
                    isPreviewPip = false
                    intent.putExtra("isPreviewPip", false)
                    setIntent(intent)
                    initializeViews(intent)
                }
            }
        }
    }

    /**
     * Each finish, including the early exit in onCreate, goes through close, which reports CLOSING
     * to IxmeRio and removes the task.
     */
    override fun finish() {
        log("finish")
        close()
    }

    override fun setAspectRatio(ratio: String, landscape: Boolean) {
        backgroundImageView.setAspectRatio(ratio, landscape)
        backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
    }

    /**
     * A null poster URL leaves the poster as it is; separately, an initialized player is hidden
     * behind the poster when playerState is true.
     */
    override fun showPosterImage(posterUrl: String?, playerState: Boolean) {
        posterUrl?.let {
            backgroundImageView.setImage(posterUrl, presenter.isLandscapeVideo())
            backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
            errorImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
            playerView.setBackgroundColor(Color.TRANSPARENT)
        }

        if (playerView.isInitPlayer()) {
            if (playerState) hidePlayerView()
        }
    }

    override fun setChatInputViewInfo(hint: String, btnText: String, maxLength: Int) {
        chatInputDialog.setHint(hint)
        chatInputDialog.setSendBtnText(btnText)
        chatInputDialog.setMaxLength(maxLength)
    }

    override fun showShareSheet(url: String) {
        showShareSheet({
            this@VideoViewActivity.startActivity(Intent.createChooser(Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }, null))
        }, shareLock)
    }

    override fun showChatInputView() {
        chatInputDialog.setLandscapeVideo(presenter.isLandscapeVideo())
        chatInputDialog.show()

        // The dismiss listener is set after show, on every call.
        chatInputDialog.setOnDismissListener {
            onChatInputDismiss(
                this,
                presenter,
                it
            )
        }
    }


    override fun clearChatInput() {
        chatInputDialog.clear()
    }

    /**
     * Calls minimize with its default isSkipped=true, so the host app is brought forward when PiP
     * is allowed.
     */
    override fun enterPIP(needToMoveToFront: Boolean ) {
        minimize()
    }

    /**
     * Unlike enterPIP, does nothing when PiP is not allowed instead of offering the settings
     * dialog.
     */
    override fun enterPipOrSkip() {
        if(isAllowedPip()) {
            minimize()
        }
    }

    /**
     * Creates the native player with the presenter's buffering and adaptive-quality values,
     * attaches listeners, starts position polling and applies the current mute state. resetPlayer
     * calls it after releasing any earlier player.
     */
    override fun initializePlayer(
        isReplayCached: Boolean,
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
        playerView.initializePlayer(
            isReplayCached,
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
        playerView.addListener(object : IxmeRioExoPlayer.Listener() {
            override fun onVideoSizeChanged(width: Int, height: Int) {
                debug("onVideoSizeChanged : width=$width, height=$height")

            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                debug("onSurfaceSizeChanged : $width / $height")
            }

            override fun onRenderedFirstFrame() {
                debug("onRenderedFirstFrame")
                // The transition image fades out 300 ms after the first frame and is then removed
                // from layout; the player background turns black.
                if (transitionImageView.visibility == View.VISIBLE) {
                    val anim = AnimationUtils.loadAnimation(this@VideoViewActivity, R.anim.ixmerio_fade_out)
                    anim.startOffset = 300
                    anim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            transitionImageView.clearAnimation()
                            transitionImageView.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })

                    transitionImageView.startAnimation(anim)
                }
                playerView.setBackgroundColor(Color.BLACK)
            }


            override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                debug("onPlaybackStateChanged : ${playbackStateToString(state)}")
                presenter.onPlaybackStateChanged(state)
                // The presenter hears every state first; with mixed audio, audio focus is left
                // alone, otherwise it is released on IDLE and ENDED and taken on READY.
                if(IxmeRio.isMixWithOthers()) return
                when (state) {
                    IxmeRioExoPlayer.State.STATE_IDLE -> {
                        playerView.releaseAudio()
                    }
                    IxmeRioExoPlayer.State.STATE_BUFFERING -> {}
                    IxmeRioExoPlayer.State.STATE_READY -> {
                        playerView.gainAudio()
                    }
                    IxmeRioExoPlayer.State.STATE_ENDED -> {
                        playerView.releaseAudio()
                    }
                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                presenter.onIsPlayingChanged(isPlaying)
                // Playback starting hides the error image.
                if(isPlaying) {
                    errorImageView.visibility = View.GONE
                }
            }

            // The presenter is told first; the Failover fragment is then added over the video
            // container with a slide-down animation and put on the back stack, so back removes it.
            override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                presenter.onPlayerError()
                CoroutineScope(Dispatchers.Main).launch {
                    val failover = Failover(this@VideoViewActivity)
                    failover.ixmeRioHandler = IxmeRio.handler
                    supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_down, 0,0, R.anim.slide_down)
                        .add(R.id.videoViewContainer, failover, "failover")
                        .addToBackStack(null)
                        .commit()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason) {
                presenter.onPlayWhenReadyChanged(playWhenReady, reason)
            }

            override fun onMediaItemTransition(uri: Uri?) {
            }

            override fun onMetadata(jsonObject: JSONObject?) {
                // Null metadata is dropped; otherwise the presenter gets it as a JSON string.
                jsonObject?.let { presenter.metadataUpdated(jsonObject.toString()) }
            }

        })

        // Raw player event codes go to onPlayerEvent.
        playerView.ixmeRioExoEventListener = IxmeRioExoPlayer.IxmeRioExoEventListener {
            onPlayerEvent(
                this,
                it
            )
        }

        startDurationCheck()
        setVolumeMuted()
    }

    override fun seekTo(position: Long) {
        playerView.seekTo(position)
    }

    override fun prepareVideo(url: String) {
        log("prepareVideo", url)
        playerView.prepareVideo(url)
    }

    override fun isPlaying(): Boolean {
        return playerView.isPlaying()
    }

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

    override fun releasePlayer() {
        log("releasePlayer")
        // Polling stops before the release, so the tracker no longer queries this player.
        progressTracker?.stop()
        progressTracker = null
        playerView.releasePlayer()
    }

    /**
     * Does nothing until the presenter has its configuration. Replay caching is passed as true
     * only when both isReplayCached and isReplayMode_2 hold; a null replay mode counts as false.
     */
    override fun resetPlayer() {
        if (!presenter.isInitConfiguration) return

        if (isPlayerInit()) releasePlayer()
        initializePlayer(
            presenter.isReplayCached && (presenter.isReplayMode_2() ?: false),
            presenter.handleAudioFocus,
            presenter.minDurationForQualityIncreaseMs,
            presenter.maxDurationForQualityDecreaseMs,
            presenter.minDurationToRetainAfterDiscardMs,
            presenter.bandwidthFraction,
            presenter.bufferedFractionToLiveEdgeForQualityIncrease,
            presenter.minBufferMs,
            presenter.maxBufferMs,
            presenter.bufferForPlaybackMs,
            presenter.bufferForPlaybackAfterRebufferMs
        )
    }

    override fun duration(): Long {
        return playerView.getDuration()
    }

    override fun setPlaybackSpeed(speed: Float) {
        playerView.setPlaybackSpeed(speed)
    }

    /**
     * Reports CLOSING with the current PiP flag, then ends the task on Lollipop and later or uses
     * the base finish; overridePendingTransition(0, 0) removes the exit animation. super.finish is
     * used because this class's finish calls back into close.
     */
    override fun close() {
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CLOSING)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            super.finish()
        }
        overridePendingTransition(0, 0)
    }

    override fun isChatInputViewShown(): Boolean {
        return chatInputDialog.isShowing
    }

    override fun deviceMute() {
        playerView.setDeviceMuted(true)
    }


    /**
     * Builds PiP parameters from the visible player, or from the poster when the player is not
     * shown, with a source rect hint cropped to the same ratio. On Android 13 and later entering
     * returns right after enterPictureInPictureMode; older versions also set the params after
     * entering, and with isEnter false they are only updated.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun setAspectRatio(width: Int, height: Int, isEnter: Boolean) {
        try {
            val rect = if (playerView.isShown){
                playerView.globalVisibleRect
            } else {
                Rect().also { backgroundImageView.getGlobalVisibleRect(it) }
            }

            val sourceRectHint = getSourceRectHint(width, height, rect)

            val pipParamsBuilder = PictureInPictureParams.Builder()
            // Seamless resize is turned off on Android S and later.
            if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                pipParamsBuilder.setSeamlessResizeEnabled(false)
            }
            val paramsBuilder = pipParamsBuilder.setAspectRatio(
                Rational(width, height)
            ).setSourceRectHint(sourceRectHint)

            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                if (isEnter) {
                    enterPictureInPictureMode(paramsBuilder.build())
                    return
                }
            } else if (isEnter) {
                enterPictureInPictureMode(paramsBuilder.build())
            }
            setPictureInPictureParams(paramsBuilder.build())
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Blocks each PiP entry, including those from setAspectRatio, when IxmeRio has PiP disabled,
     * returning false.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean = let {
        if (IxmeRio.isEnabledPictureInPictureMode()) return super.enterPictureInPictureMode(
            params
        )
        else return false
    }

    /**
     * Player and poster swap visibility; hidePlayerView does the reverse.
     */
    override fun showPlayerView() {
        playerView.visibility = View.VISIBLE
        backgroundImageView.visibility = View.GONE
    }

    override fun hidePlayerView() {
        playerView.visibility = View.GONE
        backgroundImageView.visibility = View.VISIBLE
    }

    override fun moveToFront() {
        pullUpClientApp()
    }


    /**
     * Ignored in PiP. Places the three stacked views over the rect given by the page, converted
     * with toDp, and keeps the params so leaving PiP can restore them; an expanded video zooms,
     * otherwise the whole frame fits.
     */
    override fun setVideoPosition(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        videoExpanded: Boolean
    ) {
        if(isPipMode) return else debug("setVideoPosition = ($x, $y, $width, $height, ${videoExpanded})")
        if(videoExpanded) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        }
        landscapeVideoX = x
        landscapeVideoY = y
        val layoutParams = ConstraintLayout.LayoutParams(width.toDp(this).toInt(), height.toDp(this).toInt())
        setPlayerViewLayoutParamsForLandscape(layoutParams)
        setPlayerViewPositionForLandscape(x.toDp(this), y.toDp(this))
        landscapeLayoutParams = layoutParams
    }

    /**
     * LANDSCAPE allows both landscape directions, draws into short-edge cutouts and goes
     * fullscreen with hidden bars. Any other value, including null from Orientation.UNKNOWN,
     * clears fullscreen, shows the bars and requests sensor portrait when rotation is enabled,
     * otherwise UNSPECIFIED.
     */
    override fun setScreenOrientation(orientation: String?) {
        debug("setScreenOrientation - $orientation")
        val requestedOrientation: Int = when(orientation){
            Orientation.LANDSCAPE.text -> {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                // apply hides the system UI as a side effect while the constant is returned.
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE.apply {
                    hideSystemUI()
                }
            }
            else -> {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                showSystemUI()
                if(isRotationScreenEnabled())
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        this.requestedOrientation = requestedOrientation
    }

    /**
     * Locks portrait and reports the safe area for rotation 0.
     */
    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        sendSafeAreaOnRotationChanged(0)

        showSystemUI()
    }

    /**
     * Acts only in landscape outside PiP. Pinch handling is enabled only while expanded;
     * collapsing fits the frame, expanding zooms unless the web view reports fit mode.
     */
    override fun setVideoExpanded(expand: Boolean) {
        if(isPipMode) return
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            return
        }
        webView.setCanPinchInOut(expand)
        if(!expand) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        } else {
            if(!webView.isResizeModeFit()) {
                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            } else {
                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            }
        }
        sendSafeAreaOnRotationChanged(getRotation())
    }

    /**
     * Sends safe-area margins with the rotation in degrees: ROTATION_270, value 3, gives 270 with
     * the notch height in the third slot, and ROTATION_90 puts it in the first. ROTATION_0 and
     * ROTATION_180 carry the status bar height in the second or fourth slot only when the status
     * bar is transparent and the video is not landscape. Other values send nothing.
     */
    override fun sendSafeAreaOnRotationChanged(rotation: Int) {
        val messageRotation = rotation * 90
        when (rotation){
            Surface.ROTATION_0 -> {
                presenter.setSafeAreaMargin(0, if(IxmeRio.isStatusBarTransparent() && !presenter.isLandscapeVideo()) statusBarHeight else 0, 0, 0, messageRotation)
            }
            Surface.ROTATION_90 -> {
                presenter.setSafeAreaMargin(notchHeight, 0, 0, 0, messageRotation)
            }
            Surface.ROTATION_180 -> {
                presenter.setSafeAreaMargin(0, 0, 0, if(IxmeRio.isStatusBarTransparent() && !presenter.isLandscapeVideo()) statusBarHeight else 0, messageRotation)
            }
            Surface.ROTATION_270 -> {
                presenter.setSafeAreaMargin(0, 0, notchHeight, 0, messageRotation)
            }
        }
    }

    /**
     * Preview sessions resend the PiP ratio once landing completes.
     */
    override fun landingComplete() {
        if(isPreviewPip == true) {
            setPipRatio()
        }
    }

    override fun getFm(): FragmentManager {
        return this.supportFragmentManager
    }

    /**
     * The flag combines with preview mode in setVolumeMuted.
     */
    override fun mute(isMuted: Boolean) {
        this.isMuted = isMuted
        setVolumeMuted()
    }


    override fun gainAudio() { playerView.gainAudio() }



    /**
     * Volume key presses take audio focus through the throttle, then the event is dispatched as
     * usual so the system still handles the key.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val key: Any = event?.keyCode ?: super.dispatchKeyEvent(event)

        if(key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(event?.action == KeyEvent.ACTION_DOWN) {
                    audioGainThrottle.invoke(Unit)
            }
        }

        return super.dispatchKeyEvent(event)
    }

    override fun isPlayerInit(): Boolean {
        return playerView.isInitPlayer()
    }


    /**
     * The viewer is added as the topmost child with 60 px margins on every side. Closing it
     * removes it and clears IxmeRio's reference.
     */
    override fun showIxmeRioLogViewer() {
        try {
            val videoViewContainer = findViewById<ConstraintLayout>(R.id.videoViewContainer)
            val cs = ConstraintSet()

            val ixmeRioLogViewer = IxmeRioLogViewer(this).apply {
                setListener(object : IxmeRioLogViewer.Listener {
                    override fun onClose() = onLogViewerClose(
                        videoViewContainer,
                        this@apply
                    )
                })
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                id = View.generateViewId()
                // Added at index childCount so it sits above every existing child, and it needs
                // its generated id in the container before clone reads the layout into the
                // ConstraintSet.
                videoViewContainer.addView(this, videoViewContainer.childCount)
                cs.clone(videoViewContainer)
                cs.connect(id, ConstraintSet.TOP, videoViewContainer.id, ConstraintSet.TOP, 60)
                cs.connect(id, ConstraintSet.START, videoViewContainer.id, ConstraintSet.START, 60)
                cs.connect(id, ConstraintSet.BOTTOM, videoViewContainer.id, ConstraintSet.BOTTOM, 60)
                cs.connect(id, ConstraintSet.END, videoViewContainer.id, ConstraintSet.END, 60)
                cs.applyTo(videoViewContainer)
            }

            IxmeRio.setLogViewer(ixmeRioLogViewer)
            ixmeRioLogViewer.show()

        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * text is the string form accepted by setScreenOrientation(String?); UNKNOWN maps to null,
     * which that method handles in its portrait branch.
     */
    enum class Orientation(val text: String?) {
        LANDSCAPE("LANDSCAPE"),
        PORTRAIT("PORTRAIT"),
        UNKNOWN(null)
    }

    /**
     * Polls a player on the main looper every 500 ms, reporting the position only while playing
     * and above zero. start posts the first run and does nothing when already started; stop
     * removes pending runs and nulls the handler, after which run no longer reposts itself.
     */
    class ProgressTracker(private val player: IxmeRioExoPlayer?, private val positionListener: PositionListener) : Runnable {

        interface PositionListener {
            fun progress(position: Long)
        }

        private var handler: Handler? = null

        override fun run() {
            player?.let {
                if (it.isPlaying()) {
                    val currentPosition = it.getCurrentPosition()
                    if (currentPosition > 0) positionListener.progress(currentPosition)
                }
            }
            handler?.postDelayed(this, 500)
        }

        fun start() {
            if (handler == null) {
                debug("ProgressTracker start()")
                handler = Handler(Looper.getMainLooper()).also {
                    it.post(this)
                }
            }
        }

        fun stop() {
            debug("ProgressTracker stop()")
            handler?.removeCallbacks(this)
            handler = null
        }
    }
    /**
     * Action strings for the local receiver; ACTION_PHONE_STATE is the platform phone-state
     * action, matched in systemReceiver as TelephonyManager.ACTION_PHONE_STATE_CHANGED.
     */
    companion object {
        const val ACTION_CLOSE = "cloud.ixmerio.sdk.ACTION_CLOSE"
        const val ACTION_SEND_COMMAND_MESSAGE = "cloud.ixmerio.sdk.ACTION_SEND_COMMAND_MESSAGE"
        const val ACTION_PIP = "cloud.ixmerio.sdk.ACTION_PIP"
        const val ACTION_FULL = "cloud.ixmerio.sdk.ACTION_FULL"
        const val ACTION_CHANGE_USER = "cloud.ixmerio.sdk.ACTION_CHANGE_USER"
        const val ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"
    }
}
