/*
 * Hosts the full-screen video player, where a WebView page draws the controls and overlays on top
 * of a native ExoPlayer-based view, and a presenter sits between the two. The activity implements
 * the presenter's view contract, so the presenter drives playback through calls such as
 * initializePlayer, prepareVideo, playVideo and setAspectRatio. Startup runs in a fixed order:
 * receivers, theme, layout, global IxmeRio listeners, WebView setup, and then the URL load in
 * initializeViews. Picture-in-picture runs from minimize through setPipRatio to the presenter, and
 * onPictureInPictureModeChanged rebuilds the layout when the window mode flips. Shared flags such
 * as isPreviewPip, isPipMode, isMuted and landscapeLayoutParams decide how each callback reacts.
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
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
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
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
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
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isVisible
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
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.hideSystemUI
import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.makeStatusBarTransparent
import cloud.ixmerio.sdk.common.extension.rotation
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
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The activity acts as the presenter's view, so the presenter reaches the player, the window and
 * the dialogs only through the overrides below. Global SDK state is read from and written to the
 * IxmeRio object.
 */
class VideoViewActivity : IxmeRioBaseActivity(), VideoViewContract.View {


    /**
     * Used for the MCC/MNC value appended to the player URL and for call-state listening, which
     * starts after the first phone-state broadcast arrives.
     */
    private val telephonyManager: TelephonyManager by lazy {
        getSystemService(
            Context.TELEPHONY_SERVICE
        ) as TelephonyManager
    }
    private val appOpsManager: AppOpsManager by lazy { getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager }
    private val activityManager: ActivityManager by lazy { getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }
    /**
     * Resolved lazily with findViewById, so it must not be read before setContentView in onCreate
     * has inflated the layout.
     */
    private val webView: IxmeRioPlayerWebView by lazy { findViewById(R.id.webView) }
    /**
     * Built on first use with this activity as both context and contract view. In onCreate that
     * first use happens inside initWebView, when the JavaScript interface is created with the
     * presenter.
     */
    private val presenter: VideoViewPresenter by lazy { VideoViewPresenter(this, this, webView) }

    private fun isTablet(): Boolean {
        return (this as Context).isTablet()
    }

    /**
     * Builds a single debug line, "VideoViewActivity::func", and adds ">> message" only when the
     * message is non-empty.
     */
    private fun log(func: String, message: String = "") {
        debug("VideoViewActivity::$func ${if (message.isNotEmpty()) ">> $message" else ""}")
    }

    /**
     * At most one tracker polls at a time: startDurationCheck stops the old one before it creates
     * a new one, and releasePlayer stops it and clears the field.
     */
    private var progressTracker: ProgressTracker? = null

    private lateinit var backgroundImageView: IxmeRioWebViewPosterImageView //WebView 진입체류시간동안 보여질 포스터 이미지 뷰
    lateinit var transitionImageView: PosterImageView //WebView 진입 / 진출 시 보여질 전환 이미지 뷰
    lateinit var playerView: IxmeRioExoPlayer
    private lateinit var progressBar: ProgressBar
    private lateinit var imageProgress: ImageView
    private lateinit var animationDrawable: AnimationDrawable
    lateinit var errorImageView: PosterImageView
    /**
     * Takes three values. True means the activity was opened as a preview picture-in-picture
     * window: it gets a transparent theme, the web view is hidden, "&preview=1" is added to the
     * URL and the volume is forced to zero. False means a normal player. Null makes
     * initializeViews skip the URL decoration and makes setResizeMode do nothing.
     */
    private var isPreviewPip: Boolean? = false

    /**
     * Changes only inside onPictureInPictureModeChanged, and only while the lifecycle is at least
     * STARTED. Orientation, layout and web view visibility checks all read it.
     */
    private var isPipMode = false
    /**
     * Holds the last value passed to mute(); setVolumeMuted combines it with isPreviewPip to
     * choose 0 or 1 volume.
     */
    private var isMuted = false

    /**
     * The last size the web page asked for through setVideoPosition. It is put back on the player
     * views when leaving picture-in-picture, and resetInternalProperty sets it to null.
     */
    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null



    /**
     * currentRotation and preRotation are updated only by requestedOrientationTask, when the
     * display rotation it polls moves away from currentRotation.
     */
    var currentRotation = 0

    var preRotation = 0

    private var orientationListener: OrientationEventListener? = null

    private var screenRealRotation = 0

    /**
     * The text values are compared with the string passed to setScreenOrientation(String?). Any
     * other value, including UNKNOWN's null, falls into the portrait branch there.
     */
    enum class Orientation(val text: String?) {
        LANDSCAPE("LANDSCAPE"), PORTRAIT("PORTRAIT"), UNKNOWN(null)
    }



    /**
     * Order matters here. setTheme has to run before setContentView for the chosen theme to apply
     * to the inflated layout. The lazily found views, including webView, are only touched after
     * the layout exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        log("onCreate")

        registerReceiver()
        // The extra defaults to false when absent, so a plain launch is a normal full-screen
        // player.
        isPreviewPip = intent?.getBooleanExtra("isPreviewPip", false)
        if(isPreviewPip != null){
            if(isPreviewPip == true){
                // A transparent theme lets the app underneath stay visible while the activity goes
                // straight into picture-in-picture.
                setTheme(R.style.IxmeRioSDKTransparent)
            }else{
                setTheme(R.style.Theme_IxmeRioSDK)
            }
        }
        setContentView(R.layout.activity_video_view_ixmerio)
        window.setBackgroundDrawableResource(R.drawable.transparent_ixmerio)

        // Publishes this activity's fragment manager globally, so SDK code outside the activity
        // can show fragments in the player.
        IxmeRio.playerFragmentManager = supportFragmentManager

        backgroundImageView = findViewById(R.id.backgroundImage)
        transitionImageView = findViewById(R.id.transitionImage)
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        imageProgress = findViewById(R.id.ivProgress)

        errorImageView = findViewById(R.id.errorImage)
        // Moves accessibility focus to the web page at once, so a running screen reader starts on
        // the player content; checkAccessibility repeats this on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!webView.isAccessibilityFocused) {
                webView.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
                )
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
        }
        val queryParameters = IxmeRio.queryParameters
        // Without a handler or query parameters there is nothing to load. finish() is overridden,
        // so this exit goes through close(), which reports the CLOSING status and removes the
        // task.
        if (IxmeRio.handler == null || queryParameters.isNullOrEmpty()) {
            Log.e("IxmeRio", "IxmeRio handler not set.")
            finish()
        } else {

            // The bitmap handed over from the preview is shown once and then cleared globally, so
            // a later launch cannot show a stale frame. The player background is made transparent
            // so the image stays visible until onRenderedFirstFrame fades it out and paints the
            // background black.
            IxmeRio.transitionBitmap?.let { transitionBitmap ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
                }
                transitionImageView.visibility = View.VISIBLE
                transitionImageView.show((isTablet() && IxmeRio.isKeepAspectOnTabletPortrait()))
                transitionImageView.setImage(transitionBitmap, false)
                playerView.setBackgroundColor(Color.TRANSPARENT)
                IxmeRio.transitionBitmap = null
            }


            IxmeRio.hidePreviewPopup()
            IxmeRio.registerActivityListener()


            // The colour string goes through Color.parseColor. API 29 and later use
            // BlendModeColorFilter and older APIs use PorterDuffColorFilter; both tint with
            // SRC_IN.
            if (IxmeRio.progressColor.isNotEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilter(
                        Color.parseColor(IxmeRio.progressColor), BlendMode.SRC_IN
                    )
                } else {
                    progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
                        Color.parseColor(IxmeRio.progressColor), PorterDuff.Mode.SRC_IN
                    )
                }
            }
            // A non-zero resource id selects a custom frame animation instead of the spinner. The
            // drawable must be an AnimationDrawable for the cast to work. animationDrawable is
            // assigned only here, so every other use first checks that the id is non-zero.
            if (IxmeRio.animationImageDrawable != 0) {
                imageProgress.background =
                    ContextCompat.getDrawable(this, IxmeRio.animationImageDrawable)
                animationDrawable = imageProgress.background as AnimationDrawable
            }

            // Audio focus changes seen by the native player are passed to the presenter, which
            // decides how the web page and playback react.
            playerView.setOnAudioFocusChangeListener(object :
                IxmeRioExoPlayer.OnAudioFocusChangeListener {
                override fun onGain() {
                    presenter.gainAudioFocus()
                }

                override fun onLoss() {
                    presenter.lossAudioFocus()
                }

            })
            // When mix-audio is on, global mute and unmute requests are ignored. Otherwise both
            // the web page and the native player volume are updated, in that order.
            IxmeRio.setOnAudioMuteListener(object : OnAudioMuteListener {
                override fun onMute() {
                    if(IxmeRio.isMixAudio()){
                        return
                    }
                    presenter.sendWebVideoMute(true)
                    mute(true)
                }

                override fun onUnmute() {
                    if(IxmeRio.isMixAudio()){
                        return
                    }
                    presenter.sendWebVideoMute(false)
                    mute(false)
                }

            })

            // Share requests raised through the SDK open a chooser guarded by shareCustomLock, so
            // repeated requests cannot stack up several share sheets.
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

            // After an SDK custom dialog closes, a landscape video gets the system-bar state its
            // current orientation needs: bars shown in portrait, hidden in landscape.
            IxmeRio.setOnCustomDialogDismissListener {
                if(presenter.isLandscapeVideo()){
                    if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                        showSystemUI()
                    } else {
                        hideSystemUI()
                    }
                }

            }

            // The WebView clients and the JavaScript bridge are installed before initializeViews
            // calls loadUrl, so the first page load already has them.
            initWebView(webView)

            IxmeRio.setStatus(IxmeRio.Status.Full)
            initializeViews(intent)

            // A preview launch goes straight into picture-in-picture if the user allows it.
            // Otherwise REQUIRED_PIP_MODE is reported to the host app and the activity closes.
            if (isPreviewPip == true) {
                if (isAllowedPip()) {
                    minimize()
                } else {
                    val error = IxmeRioError.REQUIRED_PIP_MODE
                    IxmeRio.onError(this, error.code, error.message)
                    finish()
                }
            }

            // The presenter's own startup runs here only for a normal launch.
            if(isPreviewPip == false){
                presenter.onCreate()
            }

            // FLAG_SECURE blocks screenshots and screen recording of the player when the SDK
            // setting turns capture off.
            if (!IxmeRio.isPlayerScreenCaptureEnabled()) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
                )
            }

            // Logs the start with the current isPipMode value as the type.
            IxmeRio.log(
                "player_start", IxmeRioLog.Feature.ACTION,
                mapOf(
                    "type" to if (isPipMode) "pip" else "normal"
                )
            )

            IxmeRioLogViewer.addFixedLog("APP Version = ${IxmeRio.getAppVersion()}")
            IxmeRioLogViewer.addFixedLog("SDK Version = ${IxmeRio.getVersion()}")
            // Hands the activity to the presenter as a lifecycle owner, so it can observe
            // lifecycle events after the setup above is complete.
            presenter.setLifecycleObserver(this)
        }
    }

    /**
     * If the configuration is already landscape, the bars are hidden and the screen is locked to
     * sensor landscape. A new orientation listener then reports safe-area changes, but only for
     * landscape videos.
     */
    override fun setLandscapeMode() {
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            hideSystemUI()
            setScreenOrientation(Orientation.LANDSCAPE)
        }
        val newOrientationListener: OrientationEventListener =
            object : OrientationEventListener(this) {
                override fun onOrientationChanged(orientation: Int) {
                    if(!presenter.isLandscapeVideo()){
                        return
                    }
                    // OrientationEventListener gives degrees clockwise, or -1 when the device lies
                    // flat. Values below 45 or from 315 up, including -1, stay ROTATION_0. For
                    // example, 100 degrees maps to ROTATION_270 and 250 degrees maps to
                    // ROTATION_90.
                    var rotation = Surface.ROTATION_0
                    if (orientation < 315 && orientation >= 45) {
                        rotation = if (45 <= orientation && orientation < 135) {
                            Surface.ROTATION_270
                        } else if (135 <= orientation && orientation < 225) {
                            Surface.ROTATION_180
                        } else if (225 <= orientation && orientation < 315) {
                            Surface.ROTATION_90
                        } else {
                            -1
                        }
                    }
                    val rotationTask = {
                        sendSafeAreaOnRotationChanged(rotation)
                    }
                    // The safe area is sent only when the sensed rotation matches the current
                    // configuration: 90 or 270 while landscape, 0 or 180 while portrait. This
                    // keeps margins from being sent for a rotation the window has not taken.
                    if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) rotationTask.invoke()
                    } else if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) rotationTask.invoke()
                    }
                }
            }
        // The listener is kept in a field so onResume can enable it again and onPause can disable
        // it.
        orientationListener = newOrientationListener
        if (newOrientationListener.canDetectOrientation()) {
            newOrientationListener.enable()
        }
    }

    /**
     * For landscape videos, a configuration change syncs the system bars and re-locks the
     * orientation unless in picture-in-picture. It closes the chat input and sends safe-area
     * margins for the display's current rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (presenter.isLandscapeVideo()) {
            when (newConfig.orientation) {
                ORIENTATION_LANDSCAPE -> {
                    hideSystemUI()
                    if (!isPipMode) setScreenOrientation(Orientation.LANDSCAPE)
                }

                ORIENTATION_PORTRAIT -> {
                    if (!isPipMode) setScreenOrientation(Orientation.PORTRAIT)
                    showSystemUI()
                }
            }
            chatInputDialog.dismiss()
            sendSafeAreaOnRotationChanged(this.rotation)
        }

        // For portrait videos in the full window, the views are rebuilt. initializeViews only
        // reloads the page when the built URL differs from the loaded one.
        if (!isPipMode && !presenter.isLandscapeVideo()) initializeViews(intent)

    }

    /**
     * setIntent makes later reads of intent see the new extras. An intent started by ACTION_FULL
     * carries "enterFull", which makes initializeViews return early, so bringing the player
     * forward does not reload the page.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log("onNewIntent")
        setIntent(intent)
        initializeViews(intent)
    }

    /**
     * Gives the player, poster and error views match-parent size (-1, -1), drops the saved
     * landscape size, and picks the resize mode again for the current launch type.
     */
    override fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(-1, -1))
        landscapeLayoutParams = null
        setResizeMode()
    }

    override fun setStatusBarTransparent() {
        if (IxmeRio.isStatusBarTransparent()) {
            makeStatusBarTransparent()
        }
    }

    override fun onStart() {
        super.onStart()
        log("onStart")
        presenter.onStart()
        // The screen-reader state is sent to the page on every start, so a change made while the
        // player was in the background is picked up.
        checkAccessibility()
    }

    override fun onResume() {
        super.onResume()
        log("onResume")
        // Returning from a share chooser resumes the activity, so both share locks are released
        // here; a new share sheet can then open.
        shareLock.set(false)
        shareCustomLock.set(false)
        // A preview window keeps its web view hidden until it leaves picture-in-picture.
        if(isPreviewPip == false){
            showWebView()
        }

        if (orientationListener?.canDetectOrientation() == true) {
            orientationListener?.enable()
        }
        // System bars can come back while the activity is paused, so landscape hides them again on
        // every resume.
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) hideSystemUI()
    }

    /**
     * Uses whether the web view holds accessibility focus after a focus request as the sign that a
     * screen reader is running. The result goes to the page as {"useScreenReader": true|false}
     * under SET_USE_SCREEN_READER; below API 21 it is always false.
     */
    override fun checkAccessibility() {
        val jsonObject = JSONObject()
        val isAccessibilityFocused =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!webView.isAccessibilityFocused) {
                    webView.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
                    )
                    webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                }
                webView.isAccessibilityFocused
            } else false
        jsonObject.put("useScreenReader", isAccessibilityFocused)
        presenter.sendCommandMessage("SET_USE_SCREEN_READER", jsonObject.toString())
    }

    override fun onPause() {
        super.onPause()
        log("onPause")
        // The chat input dialog is closed and sensor callbacks stop while the activity is not in
        // the foreground.
        chatInputDialog.dismiss()
        orientationListener?.disable()
    }

    override fun onStop() {
        super.onStop()
        log("onStop")
        presenter.onStop()
    }

    /**
     * Undoes what onCreate registered: both receivers, call-state listening and the global IxmeRio
     * listeners set to null. This keeps the SDK object from holding the destroyed activity. Then
     * the presenter and SDK resources are released, and the close is logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unregisterReceiver(systemReceiver)
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        IxmeRio.setOnAudioMuteListener(null)
        IxmeRio.setOnShareListener(null)
        IxmeRio.setOnCustomDialogDismissListener(null)
        presenter.destroy()
        IxmeRio.unregisterActivityListener()
        IxmeRio.release()
        IxmeRio.log(
            "player_close", IxmeRioLog.Feature.ACTION,
            mapOf("type" to if (isPipMode) "pip" else "normal")
        )
        IxmeRioLogViewer.clearFixedLogs()
    }

    /**
     * Until the video is initialized, back behaves normally, and finish() is overridden so the
     * exit goes through close(). After that, the presenter decides what back does.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if(!presenter.isVideoInitialized()){
            super.onBackPressed()
            return
        }
        presenter.onActivityBackPressed()
    }


    /**
     * When the user leaves the app, for example with Home, the player shrinks into
     * picture-in-picture if allowed. showClientApp is false, so no other task is brought forward.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        log("onUserLeaveHint")
        // A pending share chooser also fires this hint. The lock set by showShareSheet(url) stops
        // that case from dropping into picture-in-picture.
        if (shareLock.get()) {
            return
        }
        if (isAllowedPip()) {
            minimize(false)
        }
    }

    /**
     * isPipMode and the presenter are updated only while the activity is at least STARTED. The
     * layout work further down runs in every state.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration?
    ) {
        log("onPictureInPictureModeChanged", "onPictureInPictureModeChanged : $isInPictureInPictureMode")
        IxmeRio.log(
            IxmeRioLogType.APP,
            "플레이어 윈도우 상태 : ${if (isInPictureInPictureMode) "pip" else "fullscreen"}"
        )

        val state = lifecycle.currentState

        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            isPipMode = isInPictureInPictureMode
            presenter.onPIPModeChanged(isInPictureInPictureMode)

            if (!isInPictureInPictureMode && isRotationScreenEnabled() && presenter.isLandscapeVideo()) {
                // Debounced by 500 ms, so fast repeated mode changes start the rotation-release
                // task only once.
                debounce(500L, lifecycleScope, requestedOrientationTask).invoke(Unit)
            }

            if (isInPictureInPictureMode) {
                IxmeRio.log("player_to_pip_mode", IxmeRioLog.Feature.ACTION)
            } else {
                IxmeRio.log("pip_to_player_mode", IxmeRioLog.Feature.ACTION)

            }
        }

        val isLandscapeVideo = presenter.isLandscapeVideo()

        // Entering picture-in-picture: landscape videos get a full-size player at the origin and
        // portrait orientation. Open dialog fragments close, the web page is hidden, and the
        // player switches to zoom so the small window is filled.
        if (isInPictureInPictureMode) {
            if (isLandscapeVideo) {
                setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(-1, -1))
                setPlayerViewPositionForLandscape(0f, 0f)
                setScreenOrientation(Orientation.PORTRAIT)
            }
            IxmeRio.closeDialogFragment()
            hideWebView()
            if (playerView.isPlaying()){
                playerView.setBackgroundColor(Color.TRANSPARENT)
            }
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            backgroundImageView.showPipMode()
            errorImageView.showPipMode()
        } else {
            // Leaving picture-in-picture: the size last set by the page is restored. Posters
            // return after 200 ms, and the page fades back in over the video.
            val landscapeLayoutParams = landscapeLayoutParams
            if (isLandscapeVideo && landscapeLayoutParams != null) {
                setPlayerViewLayoutParamsForLandscape(layoutParams = landscapeLayoutParams)
            }

            lifecycleScope.launch {
                delay(200)
                backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                errorImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                // Landscape videos may rotate with the sensor again once back in the full window,
                // if system rotation is enabled.
                if (isLandscapeVideo && isRotationScreenEnabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
            showWebViewAnimation()
            if (playerView.isPlaying()) {
                playerView.setBackgroundColor(Color.BLACK)
            }
            // Leaving picture-in-picture while not started, as happens when the small window is
            // dismissed rather than expanded, closes the player.
            if (!state.isAtLeast(Lifecycle.State.STARTED)) {
                close()
            }
            // An expanded preview becomes a normal player. The extra is rewritten so later intent
            // reads agree, and the views are rebuilt without the preview settings.
            if (isPreviewPip == true) {
                isPreviewPip = false
                val intent = intent
                intent.putExtra("isPreviewPip", false)
                setIntent(intent)
                initializeViews(intent)
            }
        }
    }

    /**
     * Every finish goes through close(), which reports CLOSING and removes the task. close() calls
     * super.finish only below API 21.
     */
    override fun finish() {
        log("finish")
        close()
    }

    /**
     * After 500 ms the sensor may rotate the screen freely. The display rotation is then polled
     * every 100 ms until it differs from currentRotation or picture-in-picture starts. The old and
     * new values are recorded, and outside picture-in-picture the orientation request is set back
     * to UNSPECIFIED.
     */
    val requestedOrientationTask: (Unit) -> Unit = {
        lifecycleScope.launch {
            delay(500)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            while (true) {
                if (isPipMode) {
                    break
                }
                val rotation =
                    display?.rotation ?: Surface.ROTATION_0
                if (rotation != currentRotation) {
                    preRotation = currentRotation
                    currentRotation = rotation
                    break
                }
                delay(100)
            }
            if (!isPipMode) requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Sets the poster's aspect for the video's orientation and shows it; the tablet keep-aspect
     * setting is passed to show.
     */
    override fun setAspectRatio(ratio: String, isLandscape: Boolean) {
        backgroundImageView.setAspectRatio(ratio, isLandscape)
        backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
    }

    /**
     * A null URL leaves the poster unchanged. The player view is hidden, with the poster shown in
     * its place, only when a player exists and the caller asks for it.
     */
    override fun showPosterImage(url: String?, isHidePlayerView: Boolean) {
        url?.let {
            backgroundImageView.setImage(url, presenter.isLandscapeVideo())
            backgroundImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
            errorImageView.show((isTablet() && IxmeRio.isKeepAspectOnTabletPortrait()))
            playerView.setBackgroundColor(Color.TRANSPARENT)
        }
        if (playerView.isInitPlayer() && isHidePlayerView) {
            hidePlayerView()
        }
    }


    /**
     * Handles in-app broadcasts from the SDK. The status checks make repeated FULL or PIP requests
     * do nothing when the player is already in that state.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, data: Intent?) {
            debug("onReceive() : action = ${data?.action}")
            data?.action?.let {
                when (it) {
                    ACTION_FULL -> {
                        if (IxmeRio.getStatus() != IxmeRio.Status.Full) {
                            IxmeRio.setStatus(IxmeRio.Status.Full)
                            // Starts this activity again with NEW_TASK so its task comes to the
                            // front. "enterFull" stops onNewIntent from reloading the page.
                            val intentToFull = Intent(context, VideoViewActivity::class.java)
                            intentToFull.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intentToFull.putExtra("enterFull", true)
                            this@VideoViewActivity.startActivity(intentToFull)
                        }
                    }
                    ACTION_PIP -> {
                        if (IxmeRio.getStatus() != IxmeRio.Status.PIP) {
                            IxmeRio.setStatus(IxmeRio.Status.PIP)
                            minimize()
                        }
                    }
                    ACTION_CLOSE -> {
                        close()
                    }
                    ACTION_SEND_COMMAND_MESSAGE -> {
                        val command = data.getStringExtra("command")
                        val payload = data.getStringExtra("payload")
                        presenter.sendCommandMessage(command, payload)
                    }
                    ACTION_CHANGE_USER -> {
                        // The received broadcast becomes the activity intent. "webViewProgress"
                        // false keeps the loading indicator hidden during the reload for the new
                        // user.
                        isPreviewPip = data.getBooleanExtra("isPreviewPip", false)
                        data.putExtra("webViewProgress", false)
                        setIntent(data)
                        initializeViews(intent)
                    }
                }
            }
        }
    }

    companion object {

        const val ACTION_CLOSE = "cloud.ixmerio.sdk.ACTION_CLOSE"
        const val ACTION_SEND_COMMAND_MESSAGE = "cloud.ixmerio.sdk.ACTION_SEND_COMMAND_MESSAGE"


        const val ACTION_PIP = "cloud.ixmerio.sdk.ACTION_PIP"

        const val ACTION_FULL = "cloud.ixmerio.sdk.ACTION_FULL"

        const val ACTION_CHANGE_USER = "cloud.ixmerio.sdk.ACTION_CHANGE_USER"

        /**
         * The platform phone-state action. It is registered on the system receiver, not with
         * LocalBroadcastManager.
         */
        const val ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"
    }

    /**
     * App actions go to the local receiver, and phone, headset, Bluetooth and becoming-noisy
     * events go to the system receiver. Both are unregistered in onDestroy.
     */
    private fun registerReceiver() {
        val mainFilter = IntentFilter()
        mainFilter.addAction(ACTION_CLOSE)
        mainFilter.addAction(ACTION_SEND_COMMAND_MESSAGE)
        mainFilter.addAction(ACTION_PIP)
        mainFilter.addAction(ACTION_FULL)
        mainFilter.addAction(ACTION_CHANGE_USER)

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, mainFilter)

        val systemFilter = IntentFilter()
        systemFilter.addAction(ACTION_PHONE_STATE)
        systemFilter.addAction(AudioManager.ACTION_HEADSET_PLUG)
        systemFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        systemFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(systemReceiver, systemFilter)

    }


    /**
     * The URL comes from the "url" extra, otherwise from the loaded page, otherwise it is empty.
     * Decorations are appended with "&", so the base URL must already have a query. For example,
     * "?ak=1&ck=2" in preview becomes "?ak=1&ck=2&preview=1&osType=a&...".
     */
    private fun initializeViews(intent: Intent?) {
        log("initializeViews")

        // An ACTION_FULL relaunch only brings the existing player forward, so nothing is rebuilt.
        if (intent?.getBooleanExtra("enterFull", false) == true) {
            return
        }
        var url: String = intent?.getStringExtra("url") ?: webView.url ?: ""

        if (isPreviewPip != null) {
            debug("isPreviewPip =>> ${isPreviewPip == true}")
            if (isPreviewPip == true) {
                url = "$url&preview=1"
                hideWebView()
            } else {
                showWebView()
            }
            setResizeMode()
            if (isPreviewPip == false && isTablet()) {
                // The value is true only when the build flavor type is not the one compared here
                // and the SDK keep-aspect setting is on. For example, with the setting on and
                // another flavor this appends "&keepAspectOnTabletPortrait=true".
                val keepAspectOnTabletPortrait =
                    "&keepAspectOnTabletPortrait=${!((BuildConfig.FLAVOR_type == "ebay") || !IxmeRio.isKeepAspectOnTabletPortrait())}"
                url = "$url$keepAspectOnTabletPortrait"
            }
            url = "$url${deviceInfo()}"
        }


        // An empty URL or the same URL loads nothing. A URL that cannot be parsed still resets the
        // player before the load.
        if (url.isNotEmpty() && webView.url != url) {
            log("initializeViews", "player url = $url")

            IxmeRioLogViewer.addFixedLog("player landing url >> $url")
            try {
                val webViewUrl = webView.url?.toUri()
                val uri = url.toUri()
                // a different ak/ck pair means another broadcast, so the player starts over
                if (webViewUrl == null || webViewUrl.getQueryParameter("ak") != uri.getQueryParameter(
                        "ak"
                    ) || webViewUrl.getQueryParameter("ck") != uri.getQueryParameter("ck")
                ) {
                    resetPlayer()
                }

            } catch (e: Exception) {
                resetPlayer()
                log("initializeViews", "Exception = $e")
            }
            webView.loadUrl(url)
        }
    }

    /**
     * Each view gets its own ConstraintLayout.LayoutParams copy of the given size, so the three
     * views never share one params instance.
     */
    private fun setPlayerViewLayoutParamsForLandscape(layoutParams: ViewGroup.LayoutParams) {
        playerView.layoutParams = ConstraintLayout.LayoutParams(layoutParams)
        backgroundImageView.layoutParams = ConstraintLayout.LayoutParams(layoutParams)
        errorImageView.layoutParams = ConstraintLayout.LayoutParams(layoutParams)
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
     * FIT is chosen only for a normal, non-preview launch on a tablet with the keep-aspect setting
     * on; either flavor branch gives FIT in that case. Everything else uses ZOOM. A null
     * isPreviewPip leaves the mode unchanged.
     */
    private fun setResizeMode() {
        if (isPreviewPip == null) return
        if (isPreviewPip == false && isTablet()) {
            if (BuildConfig.FLAVOR_type == "ebay") {
                if (IxmeRio.isKeepAspectOnTabletPortrait()) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    return
                }
            } else {
                if (IxmeRio.isKeepAspectOnTabletPortrait()) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    return
                }
            }
        }
        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
    }

    internal fun showWebView() {
        // In picture-in-picture the page stays hidden, so only the video fills the small window.
        if (!isPipMode) {
            webView.clearAnimation()
            webView.visibility = View.VISIBLE
        }

    }


    /**
     * The page fades in after 300 ms for landscape videos and 400 ms for portrait. When the fade
     * starts, the poster is hidden and the error image view gets show(false), so the page takes
     * over from them.
     */
    private fun showWebViewAnimation() {
        webView.clearAnimation()
        val fadeIn: Animation =
            AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_in)
        val startOffset = if (presenter.isLandscapeVideo()) 300L else 400L
        fadeIn.startOffset = startOffset
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                lifecycleScope.launch {
                    backgroundImageView.isVisible = false
                    errorImageView.show(false)
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        webView.startAnimation(fadeIn)
    }

    private fun hideWebView() {
        webView.clearAnimation()
        // INVISIBLE rather than GONE keeps the web view's layout size, so the page does not
        // relayout when shown again.
        webView.visibility = View.INVISIBLE
    }

    /**
     * Fades the page out after 100 ms and sets it to invisible only when the animation ends.
     */
    private fun hideWebViewAnimation() {
        webView.clearAnimation()
        val fadeOut = AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_out)

        fadeOut.startOffset = 100

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {

                lifecycleScope.launch {
                    hideWebView()
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        webView.startAnimation(fadeOut)
    }

    private fun toPortrait() {
        setScreenOrientation(Orientation.PORTRAIT)
        showSystemUI()
    }

    /**
     * A swipe down does nothing when picture-in-picture is turned off in the SDK. Otherwise a
     * landscape video shown in landscape (configuration orientation 2) first goes back to
     * portrait, and any other case shrinks into picture-in-picture.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun initWebView(view: WebView) {
        (view as? IxmeRioPlayerWebView)?.apply {
            setOnSwipeDown {
                if (!IxmeRio.isEnabledPictureInPictureMode()) {
                    return@setOnSwipeDown
                }
                if (presenter.isSwipeDown()) {
                    if (presenter.isLandscapeVideo() && this@VideoViewActivity.resources.configuration.orientation == 2) {
                        toPortrait()
                    } else {
                        IxmeRio.log("swipe_pip_mode", IxmeRioLog.Feature.ACTION)
                        minimize()
                    }
                }
            }
            setEvaluateLogListener(object : IxmeRioPlayerWebView.OnEvaluateLogListener {
                override fun onEvaluateLog(message: String) {
                    IxmeRio.log(
                        IxmeRioLogType.WEB_COMM,
                        "${message}이벤트 호출 됨"
                    )
                }
            })
        }
        (view as? IxmeRioPlayerWebView)?.setOnPinchInOutListener(object :
            IxmeRioPlayerWebView.OnPinchInOutListener {
            // Pinch is turned off for portrait. In landscape, pinch-in fits the whole frame and
            // pinch-out zooms to fill the screen.
            override fun onPinch(pinch: IxmeRioPlayerWebView.Pinch) {
                if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                    (view as? IxmeRioPlayerWebView)?.setCanPinchInOut(false)
                    return
                }
                if (pinch == IxmeRioPlayerWebView.Pinch.IN) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                } else if (pinch == IxmeRioPlayerWebView.Pinch.OUT) {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                }
            }
        })
        // JavaScript alert and confirm are shown as native dialogs. Returning true tells the
        // WebView the app will answer, and the page's script waits until confirm or cancel is
        // called on the result.
        view.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                this@VideoViewActivity.showAlertDialog(message) {
                    result?.confirm()
                }

                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                this@VideoViewActivity.showConfirmDialog(message, {
                    result?.confirm()
                }, {
                    result?.cancel()
                })
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The loading indicator appears only for a normal launch whose intent has not
                // turned off "webViewProgress". That extra defaults to true and becomes false
                // after the first finished page.
                if (isPreviewPip == false && intent.getBooleanExtra("webViewProgress", true)) {
                    if (newProgress < 100) {
                        if (IxmeRio.animationImageDrawable != 0) {
                            imageProgress.visibility = ProgressBar.VISIBLE
                            animationDrawable.start()
                        } else {
                            progressBar.visibility = ProgressBar.VISIBLE
                        }
                    }
                }
                // At 100 percent the indicator is always hidden, whatever the launch type.
                if (newProgress == 100) {
                    if (IxmeRio.animationImageDrawable != 0) {
                        imageProgress.visibility = ProgressBar.GONE
                        animationDrawable.stop()
                    } else {
                        progressBar.visibility = ProgressBar.GONE
                    }
                }
            }
        }
        view.webViewClient = object : IxmeRioWebViewClient(view.context) {
            // the app bridge is removed as soon as anything is requested over plain http
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                webView: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // shouldInterceptRequest runs off the UI thread, while WebView methods must be
                // called on the UI thread, so the bridge removal is posted to the view.
                if (request?.url?.scheme == "http") {
                    webView?.let {
                        it.post {
                            it.removeJavascriptInterface("IxmeRioAppInterface")
                        }
                    }
                }
                return super.shouldInterceptRequest(webView, request)
            }

            // This deprecated overload receives requests on API levels below 21, so the same http
            // check runs there.
            @Suppress("DEPRECATION")
            override fun shouldInterceptRequest(
                webView: WebView?,
                url: String?
            ): WebResourceResponse? {
                if (Uri.parse(url)?.scheme == "http") {
                    webView?.let {
                        it.post {
                            it.removeJavascriptInterface("IxmeRioAppInterface")
                        }
                    }
                }
                return super.shouldInterceptRequest(webView, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Both indicator kinds are hidden whichever one was shown. The intent is changed
                // so later progress callbacks no longer show the loader.
                progressBar.visibility = ProgressBar.GONE
                imageProgress.visibility = ProgressBar.GONE
                if (IxmeRio.animationImageDrawable != 0) {
                    animationDrawable.stop()
                }
                setIntent(intent.putExtra("webViewProgress", false))
            }

        }
        // The name given here is the one the http request checks above remove.
        view.addJavascriptInterface(IxmeRioAppInterface(view, presenter), "IxmeRioAppInterface")
    }


    /**
     * Reads the user's per-app picture-in-picture permission, not just whether the device supports
     * it. API 29 and later use unsafeCheckOpNoThrow; API 26 to 28 use checkOpNoThrow; anything
     * older returns false.
     */
    private fun isAllowedPip(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName
            ) == AppOpsManager.MODE_ALLOWED
        } else {
            appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName
            ) == AppOpsManager.MODE_ALLOWED
        }
    }

    /**
     * When allowed, the page is hidden and setPipRatio asks the presenter to enter
     * picture-in-picture. When not allowed, a confirm dialog opens this package's
     * picture-in-picture settings and a toast names the app. Below API 26, the SDK's UI message is
     * shown, or UNSUPPORTED_OS_PIP_MODE is reported if there is no message.
     */
    private fun minimize(showClientApp: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip()) {
                hideWebView()
                setPipRatio()
                // Bringing the host app forward leaves the small window floating over it.
                // onUserLeaveHint passes false because the user is already moving away.
                if (showClientApp) {
                    pullUpClientApp()
                }
            } else {
                debug("Picture-in-Picture not allowed.")
                showConfirmDialog(getString(R.string.ixmerio_alert_move_to_pip_settings),{
                    val intent = Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                    try {
                        Toast.makeText(
                            this, getString(
                                R.string.ixmerio_alert_move_to_pip_settings_text,
                                this.applicationInfo.loadLabel(packageManager).toString()
                            ), Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        error(e)
                    }
                })
            }
        } else {
            IxmeRio.getUiMessage(IxmeRio.UiMessageType.NOT_SUPPORT_PIP)?.let {uiMessage ->
                showAlertDialog(uiMessage)
            } ?: run {
                val error = IxmeRioError.UNSUPPORTED_OS_PIP_MODE
                IxmeRio.onError(this, error.code, error.message)
            }
        }
    }

    /**
     * The default is 9:16, or 16:9 for landscape videos, and each configured ratio is flipped for
     * landscape. For example, RATIO_2X3 gives 2:3 for portrait and 3:2 for landscape.
     */
    private fun setPipRatio() {
        if (!isAllowedPip()) return
        val isLandscape = presenter.isLandscapeVideo()
        val ratio: IxmeRioPIPRatio? = IxmeRio.getPIPRatio()
        var x = 9
        var y = 16
        when (ratio) {
            IxmeRioPIPRatio.RATIO_1X1 -> {
                x = 1; y = 1
            }
            IxmeRioPIPRatio.RATIO_1X2 -> {
                if (isLandscape) {
                    x = 2; y = 1
                } else {
                    x = 1; y = 2
                }
            }
            IxmeRioPIPRatio.RATIO_2X3 -> {
                if (isLandscape) {
                    x = 3; y = 2
                } else {
                    x = 2; y = 3
                }
            }
            IxmeRioPIPRatio.RATIO_3X4 -> {
                if (isLandscape) {
                    x = 4; y = 3
                } else {
                    x = 3; y = 4
                }
            }
            else -> {
                if (isLandscape) {
                    x = 16; y = 9
                }
            }
        }
        // The last argument is true only outside picture-in-picture, so the presenter can tell a
        // fresh entry from an update of the window shape.
        presenter.setRatio(x, y, !isPipMode)
    }


    /**
     * On API 23 and later, the first task whose base intent has the LAUNCHER category is moved to
     * the front. If none has it, each task with a base activity other than this player is moved
     * front in list order, so the last one ends on top. Errors are only logged.
     */
    private fun pullUpClientApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val tasks: MutableList<ActivityManager.AppTask> =
                    activityManager.appTasks
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    var hasLauncherTask = false
                    for (task in tasks) {
                        val categories = task.taskInfo.baseIntent.categories
                        if (categories != null && categories.contains("android.intent.category.LAUNCHER")) {
                            hasLauncherTask = true
                            task.moveToFront()
                            break
                        }
                    }
                    if (!hasLauncherTask) {
                        for (task in tasks) {
                            if (task.taskInfo.baseActivity?.className == VideoViewActivity::class.java.name) {
                                continue
                            }
                            if (task.taskInfo.baseActivity == null) continue
                            task.moveToFront()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Used only to turn player states into readable debug log text.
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
     * shareLock guards shares started by the presenter, and onUserLeaveHint checks it.
     * shareCustomLock guards shares raised through the SDK listener. Both are released in
     * onResume.
     */
    private val shareLock = AtomicBoolean(false)
    private val shareCustomLock = AtomicBoolean(false)
    /**
     * Created on first use. A sent message goes to the page as SEND_MESSAGE with {"message": text,
     * "saveToken": 1 or 0}.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(this) { message, saveToken ->
            debug("savedToken : $saveToken")
            val jsonObject = JSONObject()
            jsonObject.put("message", message)
            jsonObject.put("saveToken", if (saveToken) 1 else 0)
            presenter.sendCommandMessage("SEND_MESSAGE", jsonObject.toString())
        }.apply {
            setHint(this@VideoViewActivity.getString(R.string.ixmerio_hint_chat_input))
            setSendBtnText(this@VideoViewActivity.getString(R.string.ixmerio_bt_send))
        }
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

    // the lock keeps a second share sheet from opening while one is being shown
    private inline fun showShareSheet(crossinline callback: () -> Unit, lock: AtomicBoolean) {
        // getAndSet returns the earlier value, so true means a chooser is already on its way and
        // this request is dropped.
        if (lock.getAndSet(true)) {
            return
        }
        // The lock is released when the activity resumes after the chooser, or at once if the
        // callback fails.
        lifecycleScope.launch {
            try {
                callback()
            } catch (e: Exception) {
                lock.set(false)
                // The exception is rethrown after unlocking, so the coroutine still fails visibly
                // while later shares are not blocked.
                throw e
            }
        }
    }

    /**
     * Polls the player on the main looper every 500 ms and reports the position only while it is
     * playing and above zero. start() only begins polling when no handler exists yet, so calling
     * it twice posts once.
     */
    class ProgressTracker(
        private val player: IxmeRioExoPlayer?, private val positionListener: PositionListener
    ) : Runnable {

        private var handler: Handler? = null

        fun interface PositionListener {
            fun progress(position: Long)
        }


        override fun run() {
            val player = player
            if (player?.isPlaying() == true) {
                player.currentPosition.takeIf { it > 0 }?.let { position ->
                    positionListener.progress(position)
                }
            }
            // The runnable posts itself again. Once stop() sets handler to null, the next run, if
            // any, no longer schedules another.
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

        /**
         * Removes pending runs and drops the handler, so the tracker can be started again later.
         */
        fun stop() {
            debug("ProgressTracker stop()")
            handler?.removeCallbacks(this)
            handler = null
        }
    }

    private var landscapeVideoX = 0
    private var landscapeVideoY = 0

    /**
     * A preview window is always silent. Otherwise the volume follows the last mute() call: 0.0
     * when muted, 1.0 otherwise.
     */
    private fun setVolumeMuted() {
        val volume = if(isPreviewPip == true || isMuted){
            0.0f
        }else{
            1.0f
        }
        playerView.setVolume(volume)
    }

    private fun setScreenOrientation(orientation: Orientation) {
        setScreenOrientation(orientation.text)
    }

    /**
     * Positions are turned from milliseconds into seconds for the presenter; for example, 12500 is
     * sent as 12.5.
     */
    private fun startDurationCheck() {
        progressTracker?.let {
            it.stop()
            progressTracker = null
        }
        val tracker = ProgressTracker(playerView) { position ->
            presenter.videoTimeUpdated(position.toFloat() / 1000)
        }
        progressTracker = tracker
        tracker.start()
    }

    /**
     * setAspectRatio
     *
     * Set the PIP ratio.
     *
     * @param numerator of ratio
     * @param denominator of ratio
     **/
    @RequiresApi(Build.VERSION_CODES.O)
    override fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        try {
            // The hint is measured from the player when it is on screen, otherwise from the poster
            // that stands in for it.
            val rect = if (playerView.isShown) {
                playerView.globalVisibleRect
            } else {
                Rect().apply {
                    backgroundImageView.getGlobalVisibleRect(this)
                }
            }
            val sourceRectHint =
                getSourceRectHint(numerator = numerator, denominator = denominator, rect = rect)

            val mPictureInPictureParamsBuilder = PictureInPictureParams.Builder()
            // On API 31 and later, seamless resizing is turned off for the picture-in-picture
            // window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPictureInPictureParamsBuilder.setSeamlessResizeEnabled(false)
            }
            mPictureInPictureParamsBuilder.setAspectRatio(Rational(numerator, denominator))
            mPictureInPictureParamsBuilder.setSourceRectHint(sourceRectHint)
            val params = mPictureInPictureParamsBuilder.build()
            // Below API 33 the params are also applied after entering. From API 33 on, entering
            // returns at once and the params are applied only when not entering.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (withEnterPip) enterPictureInPictureMode(params)
            } else {
                if (withEnterPip) {
                    enterPictureInPictureMode(params)
                    return
                }
            }
            setPictureInPictureParams(params)
        } catch (ignored: Exception) {
            error(ignored)
        }
    }

    /**
     * Every PiP entry goes through here, so the IxmeRio setting can block it. In that case this
     * returns false and the activity stays full screen.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        return if (IxmeRio.isEnabledPictureInPictureMode()) {
            super.enterPictureInPictureMode(params)
        } else {
            false
        }
    }

    /**
     * Cuts the visible rect down to the requested ratio around its centre and changes the given
     * rect in place. Example: 1080x1920 at 9:16 gives fixWidth 1080/9*16=1920, which is not below
     * the height, so the x range becomes centre plus or minus 540. Example: 1080x608 at 16:9 gives
     * fixWidth 1080/16*9=603; 608>603, so the y range becomes centre plus or minus 301.
     */
    private fun getSourceRectHint(numerator: Int, denominator: Int, rect: Rect): Rect {
        val width = rect.width()
        val height = rect.height()
        var fixWidth = width / numerator * denominator
        var fixHeight = height * numerator / denominator
        if (height > fixWidth) {
            fixWidth /= 2
            rect[rect.left, rect.exactCenterY().toInt() - fixWidth, rect.right] =
                rect.exactCenterY().toInt() + fixWidth
        } else {
            fixHeight /= 2
            rect[rect.exactCenterX().toInt() - fixHeight, rect.top, rect.exactCenterX().toInt() + fixHeight] =
                rect.bottom
        }
        return rect
    }

    /**
     * The page can replace the chat hint, button label and length limit that were set when the
     * dialog was created.
     */
    override fun setChatInputViewInfo(hint: String, btnText: String, maxLength: Int) {
        chatInputDialog.apply {
            setHint(hint)
            setSendBtnText(btnText)
            setMaxLength(maxLength)
        }
    }

    /**
     * Uses shareLock, which onUserLeaveHint also checks, so opening this chooser does not push the
     * player into picture-in-picture.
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

    /**
     * The dismiss listener is set again on every show. It tells the presenter the keyboard closed
     * and restores the system-bar state for landscape videos.
     */
    override fun showChatInputView() {
        chatInputDialog.apply {
            setLandscapeVideo(presenter.isLandscapeVideo())
            show()
        }
        chatInputDialog.setOnDismissListener {
            presenter.onKeyboardHide()
            if(presenter.isLandscapeVideo()){
                if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                    showSystemUI()
                } else {
                    hideSystemUI()
                }
            }

        }
    }

    override fun clearChatInput() {
        chatInputDialog.clear()
    }

    override fun enterPIP(isCalledByWeb: Boolean) {
        // Always shrinks with the host app pulled forward, and falls back to the settings prompt
        // when the permission is missing.
        minimize()
    }

    /**
     * Unlike enterPIP, this does nothing at all when the user has not allowed picture-in-picture,
     * so no settings prompt appears.
     */
    override fun enterPipOrSkip() {
        if(isAllowedPip()) {
            minimize()
        }
    }

    /**
     * Passes the buffering and adaptive-quality settings to the player and attaches its listeners.
     * It then restarts position polling and applies the volume, so a rebuilt player keeps the mute
     * state.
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
        playerView.apply {
            initializePlayer(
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
            addListener(object : IxmeRioExoPlayer.Listener {
                override fun onVideoSizeChanged(width: Int, height: Int) {
                    debug("onVideoSizeChanged : width=$width, height=$height")
                }

                override fun onSurfaceSizeChanged(width: Int, height: Int) {
                    debug("onSurfaceSizeChanged : $width / $height")
                }

                // The first decoded frame ends the hand-over from the preview: the transition
                // image fades out after 300 ms and the player background turns black.
                override fun onRenderedFirstFrame() {
                    debug("onRenderedFirstFrame")
                    if (transitionImageView.visibility == View.VISIBLE) {
                        val fadeOut =
                            AnimationUtils.loadAnimation(
                                this@VideoViewActivity, R.anim.ixmerio_fade_out
                            )
                        fadeOut.startOffset = 300
                        fadeOut.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {
                            }
                            override fun onAnimationEnd(animation: Animation?) {
                                transitionImageView.hide()
                                transitionImageView.visibility = View.INVISIBLE
                            }
                            override fun onAnimationRepeat(animation: Animation?) {
                            }
                        })
                        transitionImageView.startAnimation(fadeOut)
                    }
                    playerView.setBackgroundColor(Color.BLACK)
                }

                override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                    debug("onPlaybackStateChanged : ${playbackStateToString(state)}")
                    presenter.onPlaybackStateChanged(state)

                    // With mix-audio on, the player never takes or releases audio focus by itself.
                    // Otherwise READY takes focus, and IDLE or ENDED gives it back.
                    if(IxmeRio.isMixAudio()){
                        return
                    }
                    when (state) {
                        IxmeRioExoPlayer.State.STATE_READY -> {
                            playerView.gainAudio()
                        }

                        IxmeRioExoPlayer.State.STATE_IDLE, IxmeRioExoPlayer.State.STATE_ENDED -> {
                            playerView.releaseAudio()
                        }
                        else -> {
                        }
                    }

                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    presenter.onIsPlayingChanged(isPlaying)
                    if(isPlaying){
                        errorImageView.isVisible = false
                    }
                }



                // The presenter is told first, and the error image is shown through a
                // Main-dispatcher coroutine.
                override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                    presenter.onPlayerError()
                    CoroutineScope(Dispatchers.Main).launch {
                        errorImageView.isVisible = true
                    }
                }

                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
                ) {
                    presenter.onPlayWhenReadyChanged(playWhenReady, reason)
                }

                override fun onMediaItemTransition(uri: Uri?) {
                }

                override fun onMetadata(jsonObject: JSONObject?) {
                    jsonObject?.let { metaJson ->
                        presenter.metadataUpdated(metaJson.toString())
                    }
                }
            })
            setIxmeRioExoEventListener(object : IxmeRioExoPlayer.OnIxmeRioExoEventListener {
                override fun onError(errorCode: Int) {
                    // A 404 on a stream whose duration is negative (unknown) hides the player view
                    // and shows the poster instead.
                    if (errorCode == 404) {
                        if (playerView.getDuration() < 0) {
                            hidePlayerView()
                        }
                    }
                }

            })
        }

        startDurationCheck()
        setVolumeMuted()
    }

    override fun seekTo(positionMs: Long) {
        playerView.seekTo(positionMs)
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

    /**
     * The tracker is stopped before the player goes, so no poll reads a released player.
     */
    override fun releasePlayer() {
        log("releasePlayer", "")
        progressTracker?.let {
            it.stop()
            progressTracker = null
        }
        playerView.releasePlayer()
    }

    /**
     * Does nothing until the presenter has its configuration. Any existing player is released, and
     * a new one is built with the presenter's current settings. Caching is used only when replay
     * caching is on and isReplayMode_2 is true; null counts as false.
     */
    override fun resetPlayer() {
        if(!presenter.isInitConfiguration()){
            return
        }
        if (isPlayerInit()) {
            releasePlayer()
        }
        val isCached = presenter.isReplayCached() && (presenter.isReplayMode_2() ?: false)
        initializePlayer(
            isCached,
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

    override fun setPlaybackSpeed(rate: Float) {
        playerView.setPlaybackSpeed(rate)
    }



    /**
     * The status change is reported before finishing. On API 21 and later, finishAndRemoveTask
     * also drops the task from recents. The zero transitions turn off the exit animation.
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
     * The player and the poster are always toggled in opposite directions, so exactly one of them
     * is visible after this call or hidePlayerView.
     */
    override fun showPlayerView() {
        playerView.isVisible = true
        backgroundImageView.isVisible = false
    }

    override fun hidePlayerView() {
        playerView.isVisible = false
        backgroundImageView.isVisible = true
    }

    override fun moveToFront() {
        pullUpClientApp()
    }

    /**
     * Ignored in picture-in-picture, where the player fills the small window. The size and offsets
     * are passed through toDp, applied to all three media views, and saved for restoring when the
     * small window expands.
     */
    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean) {
        if(isPipMode) {
            return
        }
        debug("setVideoPosition = ($x, $y, $width, $height, $isCenterCrop)")
        if (isCenterCrop) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        }
        landscapeVideoX = x
        landscapeVideoY = y
        ConstraintLayout.LayoutParams(
            width.toDp(this).toInt(), height.toDp(this).toInt()
        ).let {
            setPlayerViewLayoutParamsForLandscape(it)
            setPlayerViewPositionForLandscape(x.toDp(this), y.toDp(this))
            landscapeLayoutParams = it
        }

    }

    /**
     * LANDSCAPE lets the content reach into short-edge cutouts (API 28 and later), sets
     * fullscreen, hides the bars and follows the sensor between both landscape directions. Any
     * other value undoes that and uses sensor portrait, or UNSPECIFIED when system rotation is
     * off.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun setScreenOrientation(orientation: String?) {
        debug("setScreenOrientation - $orientation")
        requestedOrientation = when (orientation) {
            Orientation.LANDSCAPE.text -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window.attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                hideSystemUI()
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            else -> {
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
        }
    }

    /**
     * Locks portrait without the sensor and sends rotation-0 margins at once, so the page does not
     * wait for a rotation callback.
     */
    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        sendSafeAreaOnRotationChanged(Surface.ROTATION_0)
        showSystemUI()
    }

    /**
     * Applies only in landscape outside picture-in-picture. Collapsed uses FIT and turns pinching
     * off. Expanded turns pinching on and follows the web view's last pinch choice, zoom or fit.
     */
    override fun setVideoExpanded(isExpanded: Boolean) {
        if(isPipMode){
            return
        }
        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            return
        }
        webView.setCanPinchInOut(isExpanded)
        if(!isExpanded){
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        }else{
            if(!webView.isResizeModeFit()){
                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            }else{
                playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            }
        }

        sendSafeAreaOnRotationChanged(rotation)
    }

    /**
     * Rotation constants 0 to 3 become degrees, so ROTATION_90 (1) is sent as 90. Only one of the
     * four margins is non-zero: the notch height goes first for 90 and third for 270, and the
     * status-bar height goes second for 0 and fourth for 180. Other values send nothing.
     */
    override fun sendSafeAreaOnRotationChanged(rotation: Int) {
        val currentRotation = rotation * 90
        when(rotation){
            Surface.ROTATION_0 -> {
                // The status-bar margin applies only when the bar is transparent over content and
                // the video is portrait; otherwise it is zero.
                presenter.setSafeAreaMargin(
                    0,
                    if(IxmeRio.isStatusBarTransparent() && !presenter.isLandscapeVideo())getStatusBarHeight() else 0,
                    0,
                    0,currentRotation)
            }
            Surface.ROTATION_90 -> {
                presenter.setSafeAreaMargin(
                    getNotchHeight(),
                    0,
                    0,
                    0,currentRotation)
            }
            Surface.ROTATION_270 -> {
                presenter.setSafeAreaMargin(
                    0,
                    0,
                    getNotchHeight(),
                    0,currentRotation)
            }
            Surface.ROTATION_180 -> {
                presenter.setSafeAreaMargin(
                    0,0,0,
                    if(IxmeRio.isStatusBarTransparent() && !presenter.isLandscapeVideo())getStatusBarHeight() else 0,currentRotation)
            }
            else -> {

            }
        }

    }

    /**
     * The extension's value is passed through toPx before being sent as a margin.
     */
    private fun getStatusBarHeight(): Int {
        var statusBarHeight = (this as Context).getStatusBarHeight().toPx(this).toInt()
        return statusBarHeight
    }

    /**
     * When no notch height is found (0), the status-bar height is used, so a rotated layout still
     * keeps clear of the top edge.
     */
    private fun getNotchHeight(): Int {
        var notchHeight = (this as Context).getNotchHeight().toPx(this).toInt()
        if(notchHeight == 0){
            notchHeight = getStatusBarHeight()
        }
        return notchHeight
    }

    /**
     * The model name is URL-encoded, while the OS version is added as it is. For example, a model
     * "Model X" becomes "device=Model+X".
     */
    private fun deviceInfo(): String {
        val osVersion = Build.VERSION.RELEASE
        val model = URLEncoder.encode(Build.MODEL, "UTF-8")
        val mccMnc = telephonyManager.mccMnc()
        log("deviceInfo", "osVersion=$osVersion, model=$model, mcc_mnc=$mccMnc")
        return "&osType=a&osVersion=$osVersion&device=$model&mccmnc=$mccMnc"
    }

    /**
     * A preview window applies its ratio only after the page reports it has landed.
     */
    override fun landingComplete() {
        if(isPreviewPip == true){
            setPipRatio()
        }
    }

    override fun getFm(): FragmentManager {
        return supportFragmentManager
    }

    override fun mute(_isMuted: Boolean) {
        isMuted = _isMuted
        setVolumeMuted()
    }

    override fun gainAudio() {
        playerView.gainAudio()
    }

    private val bluetoothManager by lazy { getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    /**
     * Registered on the first phone-state broadcast. Every call-state change is forwarded to the
     * presenter.
     */
    private val phoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(
                state: Int, phoneNumber: String?
            ) { // state : Idle = 0, Ringing = 1, Offhook = 2
                super.onCallStateChanged(state, phoneNumber)
                debug("전화 상태 변경 : $state")
                presenter.phoneCallStateUpdated(state)
            }
        }
    }
    private val systemReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            debug("onReceive() : action = ${intent?.action}")
            intent?.let {
                when (it.action) {
                    ACTION_PHONE_STATE -> {
                        // Each phone-state broadcast calls listen again with the same listener.
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                    }

                    // Headset plug events are ignored until the video is set up.
                    AudioManager.ACTION_HEADSET_PLUG -> {
                        if (presenter.isVideoInitialized()) {
                            presenter.headsetPlugAction(it)
                        }
                    }

                    // Forwarded only when the headset or A2DP profile is fully connected or fully
                    // disconnected, so the connecting and disconnecting states in between are
                    // skipped.
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                        val bAdapter = bluetoothManager.adapter
                        if (bAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED || bAdapter.getProfileConnectionState(
                                BluetoothProfile.HEADSET
                            ) == BluetoothProfile.STATE_DISCONNECTED || bAdapter.getProfileConnectionState(
                                BluetoothProfile.A2DP
                            ) == BluetoothProfile.STATE_CONNECTED || bAdapter.getProfileConnectionState(
                                BluetoothProfile.A2DP
                            ) == BluetoothProfile.STATE_DISCONNECTED
                        ) {
                            presenter.bluetoothHeadsetConnectionStateChanged(it)
                        }
                    }
                    // Sent by the platform when audio output is about to switch to the speaker,
                    // for example when a wired headset is pulled out.
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                        presenter.headsetOff()
                    }
                }
            }
        }
    }

    override fun isPlayerInit(): Boolean {
        return playerView.isInitPlayer()
    }

    /**
     * Adds a log viewer on top of the container with 60 px margins on all sides. The generated id
     * is needed so ConstraintSet can constrain it. On close it removes itself and clears the
     * global reference.
     */
    override fun showIxmeRioLogViewer() {
        try {
            val layout: ConstraintLayout = findViewById(R.id.videoViewContainer)
            val constraintSet = ConstraintSet()
            val logViewer = IxmeRioLogViewer(this)
            logViewer.setListener(object : IxmeRioLogViewer.Listener {
                override fun onClosed() {
                    layout.removeView(logViewer)
                    IxmeRio.setLogViewer(null)
                }
            })
            logViewer.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            logViewer.id = View.generateViewId()
            layout.addView(logViewer, layout.childCount)
            constraintSet.clone(layout)
            constraintSet.connect(logViewer.id, TOP, layout.id, TOP, 60)
            constraintSet.connect(logViewer.id, START, layout.id, START, 60)
            constraintSet.connect(logViewer.id, BOTTOM, layout.id, BOTTOM, 60)
            constraintSet.connect(logViewer.id, END, layout.id, END, 60)
            constraintSet.applyTo(layout)
            IxmeRio.setLogViewer(logViewer)
            logViewer.show()
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * A volume key press takes audio focus back, both in the presenter and in the player.
     */
    private val audioGainCallback: (Unit) -> Unit = {
        presenter.gainAudioFocus()
        gainAudio()
    }
    /**
     * throttleFirst over 300 ms runs the first press and drops the ones right after it, so holding
     * the key does not request focus over and over.
     */
    private val audioGainThrottle by lazy { throttleFirst(300L, lifecycleScope, audioGainCallback) }

    /**
     * Volume up and down key-downs trigger the throttled focus request. The event is always passed
     * on to the default handling, so the system volume still changes.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        when (event?.keyCode ?: super.dispatchKeyEvent(event)) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    audioGainThrottle.invoke(Unit)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
