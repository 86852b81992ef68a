/*
 * Hosts the full-screen player. A web page is loaded into webView with device query parameters
 * appended, and it drives a native video player that this class reaches through
 * playerViewListener. The activity answers the view model's callbacks for playback, mute,
 * orientation, picture-in-picture and sharing. onCreate wires the static IxmeRioBasePlayer hooks,
 * the LiveData observers, the JavaScript bridge and the volume content observer, and onDestroy
 * unregisters the hooks and observers it set up. The isPipMode flag is saved with the instance
 * state and updated from onPictureInPictureModeChanged, and it decides whether layout, orientation
 * and video-position requests take effect.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Rational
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
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.hideStatusBar
import cloud.ixmerio.sdk.common.extension.hideSystemUI
import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.makeStatusBarTransparent
import cloud.ixmerio.sdk.common.extension.notchHeight
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.rotation
import cloud.ixmerio.sdk.common.extension.showSystemBars
import cloud.ixmerio.sdk.common.extension.showSystemUI
import cloud.ixmerio.sdk.common.extension.statusBarHeight
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.mccMnc
import cloud.ixmerio.sdk.extension.showConfirmDialog
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundWebView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subclasses supply the layout id, the concrete views and the player listener. The base class owns
 * the lifecycle, the web bridge and the picture-in-picture logic, and implements the view model's
 * listener interface so the page can steer playback.
 */
abstract class IxmeRioBasePlayerActivity : IxmeRioBaseActivity(), IxmeRioBasePlayerViewModelListener {

    companion object {
        private const val EXTRA_WEB_URL = "extra_web_url"
        private const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"
        private const val EXTRA_IS_PIP_MODE = "extra_is_pip_mode"

        @JvmStatic
        fun intent(intent: Intent, webViewUrl: String, ixmerioSessionId: String): Intent {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // The window animation is turned off unless activity options for a shared-element
            // preview transition have been prepared.
            if (IxmeRioBasePlayer.activityOptionsCompatForPreviewTransitionAnimation == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }

            intent.putExtra(EXTRA_WEB_URL, webViewUrl)
            intent.putExtra(EXTRA_IXMERIO_SESSION_ID, ixmerioSessionId)
            return intent
        }
    }

    /**
     * text is the string that setScreenOrientation(String?) matches on. UNKNOWN maps to null,
     * which that method handles in its else branch, the same way as PORTRAIT.
     */
    private enum class Orientation(val text: String?) {
        LANDSCAPE("LANDSCAPE"), PORTRAIT("PORTRAIT"), UNKNOWN(null);
    }

    /**
     * Built lazily by invoking the factory that viewModelInit() returns, so the subclass can
     * decide which view model type is used.
     */
    internal val viewModel: IxmeRioBasePlayerViewModel by lazy {
        viewModelInit()()
    }

    private val telephonyManager: TelephonyManager by lazy {
        getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    private val appOpsManager: AppOpsManager by lazy {
        getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    }

    private val activityManager: ActivityManager by lazy {
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    /**
     * Set near the end of onCreate. canShowProgressBar holds loading indicators back for one
     * second after this time. While the value is still 0, that check passes at once.
     */
    private var onCreateTimeMillis: Long = 0
    /**
     * Null until setVideoMuted runs. While it is null, isVideoMuted falls back to the start-muted
     * setting or to the music stream volume.
     */
    private var videoMuted: Boolean? = null
    /**
     * onStop sets this when it cancels a running progressJob, so that onStart knows to restart the
     * polling loop.
     */
    private var isResumeProgressJob = false
    /**
     * Written by onPictureInPictureModeChanged and restored from the saved instance state. Layout,
     * orientation and video-position changes check it and are skipped while it is true.
     */
    internal var isPipMode = false
    private var progressJob: Job? = null
    /**
     * Guard for the share chooser that the web page requests. onResume releases it.
     * onUserLeaveHint also reads it, so leaving the app to show that chooser does not drop the
     * player into PiP.
     */
    private val shareLock = AtomicBoolean(false)
    /**
     * Guard for shares requested through IxmeRioBasePlayer.onShareListener. It is released in
     * onResume, the same as shareLock.
     */
    private val shareCustomLock = AtomicBoolean(false)
    /**
     * Lets prepareVideo's fade-in run once per activity instance. Nothing in this class resets it.
     */
    private val isStartedAnimation = AtomicBoolean(false)
    private var volumeObserver: IxmeRioVolumeObserver? = null
    private var landscapeVideoX = 0
    private var landscapeVideoY = 0
    /**
     * The last layout that setVideoPosition applied. It is restored when a landscape video leaves
     * PiP, and resetInternalProperty clears it.
     */
    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Frame animation used as the loading indicator when animationImageDrawable is non-zero. When
     * it is null, the start and stop calls on it do nothing.
     */
    private var animationDrawable: AnimationDrawable? = null
    /**
     * currentRotation and preRotation hold the last two Surface rotations that the orientation
     * listener accepted. A difference between them triggers requestedOrientationTask.
     */
    private var currentRotation = 0
    private var preRotation = 0
    /**
     * Created by setLandscapeMode. onResume enables it and onPause disables it.
     */
    private var orientationListener: OrientationEventListener? = null
    /**
     * Read from the launch intent, or generated when the intent has none. Because it is lazy, the
     * value stays fixed for the life of this instance, and the trace events below share it.
     */
    private val ixmerioSessionId: String by lazy {
        intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID) ?: IxmeRioCommon.makeIxmerioSeesionId()
    }

    /**
     * Registered with observeForever on static LiveData, so onDestroy must remove it. The value is
     * reset to null before close() so that the same close request is not acted on twice. The null
     * check at the top then ignores the notification caused by that reset.
     */
    private val closeObserver = Observer<Boolean?> { closeRequest ->
        closeRequest ?: return@Observer
        IxmeRioBasePlayer.closeLiveData.value = null
        close()
    }

    /**
     * Switches to another user's page. webViewProgress is set to false so that onProgressChanged
     * shows no loader during the switch. The new URL is stored in the intent, and initializeViews
     * then reloads the page and rebuilds the player if the ak or ck keys changed.
     */
    private val changeUserObserver = Observer<IxmeRioPlayerChangeUser?> { user ->
        user ?: return@Observer
        // The static value is cleared before the switch runs, so the same request is handled only
        // once.
        IxmeRioBasePlayer.changeUserLiveData.value = null
        intent.putExtra("webViewProgress", false)
        intent.putExtra(EXTRA_WEB_URL, user.url)
        setIntent(intent)
        initializeViews(intent)
    }

    /**
     * Passed to debounce with a 500 ms window on lifecycleScope. When it fires, it returns the
     * activity to sensor-driven rotation, but only while isRotationScreenEnabled() is true.
     */
    private val requestedOrientationTask = debounce<Unit>(500, lifecycleScope) {
        lifecycleScope.launch {
            if (isRotationScreenEnabled()) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }

    /**
     * The views below come from the subclass layout. onCreate reads them right after
     * setContentView(getLayoutResource()), so they must resolve against that layout.
     */
    abstract val webView: IxmeRioPlayerWebView

    abstract val backgroundWebView: IxmeRioPlayerBackgroundWebView

    abstract val transitionImageView: ImageView

    abstract val playerViewParent: View

    abstract val progressBar: IxmeRioCommonProgressBar

    abstract val imageProgress: ImageView

    abstract val errorImageView: ImageView

    /**
     * Playback, resize-mode and volume calls from this activity are forwarded to this listener.
     */
    internal abstract val playerViewListener: IxmeRioPlayerListener

    abstract fun getLayoutResource(): Int

    /**
     * Prefixes the class and function name to the message. For example, log("onCreate") logs
     * "IxmeRioBasePlayerActivity::onCreate " with an empty suffix, and a non-empty message is
     * added after ">> ".
     */
    private fun log(func: String, message: String = "") {
        "IxmeRioBasePlayerActivity::$func ${if (message.isNotEmpty()) ">> $message" else ""}".debugIxmeRioLog()
    }

    /**
     * Falls back to the status bar height when notchHeight converts to 0 px. This way,
     * sendSafeAreaOnRotationChanged still sends a side margin for ROTATION_90 and ROTATION_270 on
     * devices that report no cutout.
     */
    private fun getNotchHeight(): Int {
        var height = notchHeight.toPx(this@IxmeRioBasePlayerActivity).toInt()
        if (height == 0) {
            height = getStatusBarHeight()
        }
        return height
    }

    private fun getStatusBarHeight(): Int = statusBarHeight.toPx(this@IxmeRioBasePlayerActivity).toInt()

    /**
     * Loads the player page for the given intent, and skips the reload when the normalized target
     * URL matches the page that is already loaded. onCreate, onNewIntent, onConfigurationChanged
     * and the change-user observer all call it.
     */
    private fun initializeViews(intent: Intent?) {
        log("initializeViews")
        // Intents that carry enterFull leave the current page and player untouched.
        if (intent?.getBooleanExtra("enterFull", false) == true) {
            return
        }

        // The URL comes from the intent, or else from the page already loaded. If neither exists,
        // or parsing fails, the method returns and nothing changes. The tablet and device
        // parameters are appended here, so the URL compared below is exactly the one that would be
        // loaded.
        val uri = runCatching {
            val playerUrl = intent?.getStringExtra(EXTRA_WEB_URL) ?: webView.url ?: return
            Uri.parse(playerUrl).buildUpon().addKeepAspectOnTabletPortrait().addDeviceInfo().build()
        }.getOrNull() ?: return

        setResizeMode()

        // currentUrl and playerUri are both rebuilt from scheme, authority, fragment, path and
        // query pairs, so the two sides are compared in the same form. A parse failure gives null.
        val currentUrl = runCatching {
            webView.url?.run {
                val currentUri = Uri.parse(webView.url)
                val uriBuilder = Uri.Builder()
                    .scheme(currentUri.scheme)
                    .authority(currentUri.authority)
                    .fragment(currentUri.fragment)
                    .path(currentUri.path)
                currentUri.queryParameterNames.forEach {
                    uriBuilder.appendQueryParameter(it, currentUri.getQueryParameter(it))
                }
                uriBuilder.build()
            }
        }.getOrNull()

        val playerUri = runCatching {
            val uriBuilder = Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .fragment(uri.fragment)
                .path(uri.path)
            uri.queryParameterNames.forEach {
                uriBuilder.appendQueryParameter(it, uri.getQueryParameter(it))
            }
            uriBuilder.build()
        }.getOrNull()

        val url = uri.toString()
        // Example: a rotation that calls this method again with the same intent produces the same
        // query string as the page already loaded, so both rebuilt URIs are equal and no reload
        // happens.
        if (url.isNotEmpty() && currentUrl != playerUri) {
            log("initializeViews", "player url = $uri")
            try {
                // The native player is rebuilt when the ak or ck query value differs, when no page
                // has been loaded yet, or when parsing throws. If ak and ck stay the same, the
                // existing player survives the page reload.
                webView.url?.let { loadedUrl ->
                    val current = Uri.parse(loadedUrl)
                    val next = Uri.parse(url)
                    val currentKey = current.getQueryParameter("ak")
                    val nextKey = next.getQueryParameter("ak")
                    val currentCreatorKey = current.getQueryParameter("ck")
                    val nextCreatorKey = next.getQueryParameter("ck")

                    if (!(currentKey == nextKey && currentCreatorKey == nextCreatorKey)) {
                        resetPlayer()
                    }
                } ?: resetPlayer()
            } catch (e: Exception) {
                resetPlayer()
                log("initializeViews", "Exception = $e")
            }
            (webView as? IxmeRioBasePlayerWebView)?.sendLifecycleState(Lifecycle.Event.ON_DESTROY)
            webView.loadUrl(url)
        }
    }

    /**
     * Gives the player container, the background web view and the error image the same size so
     * they stay stacked. Each view receives its own params object instead of sharing one.
     */
    private fun setPlayerViewLayoutParamsForLandscape(params: ViewGroup.LayoutParams) {
        playerViewParent.layoutParams = ConstraintLayout.LayoutParams(params)
        backgroundWebView.layoutParams = ConstraintLayout.LayoutParams(params)
        errorImageView.layoutParams = ConstraintLayout.LayoutParams(params)
    }

    /**
     * Moves the same three views together so the error image and the background stay aligned under
     * the video.
     */
    private fun setPlayerViewPositionForLandscape(x: Float, y: Float) {
        playerViewParent.x = x
        playerViewParent.y = y
        backgroundWebView.x = x
        backgroundWebView.y = y
        errorImageView.x = x
        errorImageView.y = y
    }

    /**
     * Tablets and FIT mode letterbox the video. Other cases zoom it to fill. The error image's
     * scale type is set to match so it lines up with the video frame.
     */
    private fun setResizeMode() {
        if (isTablet() || IxmeRioBasePlayer.resizeMode == IxmeRioResizeMode.FIT) {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * Clearing the animation first stops an unfinished fade from overriding the visibility set
     * here.
     */
    internal fun showWebView() {
        webView.clearAnimation()
        webView.visibility = View.VISIBLE
    }

    /**
     * The web view becomes visible when the fade starts, after the 400 ms start offset, and the
     * fade lasts 200 ms. The fade is skipped where onCreate or onPictureInPictureModeChanged
     * leaves the player in PiP.
     */
    private fun showWebViewAnimation() {
        webView.clearAnimation()
        val animation =
            AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_in).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        lifecycleScope.launch {
                            showWebView()
                        }
                    }

                    override fun onAnimationEnd(animation: Animation?) {}
                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                startOffset = 400
                duration = 200
            }
        webView.startAnimation(animation)
    }

    /**
     * INVISIBLE hides the overlay but keeps its layout size, so the page stays laid out while the
     * player is in PiP.
     */
    private fun hideWebView() {
        webView.clearAnimation()
        webView.visibility = View.INVISIBLE
    }

    private fun hideWebViewAnimation() {
        webView.clearAnimation()
        val animation = AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_out)
            .apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        lifecycleScope.launch {
                            hideWebView()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                startOffset = 100
            }
        webView.startAnimation(animation)
    }

    /**
     * Used by the swipe-down gesture to take a landscape video out of landscape without entering
     * PiP.
     */
    private fun toPortrait() {
        setScreenOrientation(Orientation.PORTRAIT)
        showSystemUI()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun initWebView(webView: WebView) {
        if (webView is IxmeRioPlayerWebView) {
            // Swipe-down does nothing unless PiP is enabled and the view model reports
            // isSwipeDown. After that check, a landscape video shown in landscape first goes back
            // to portrait, and any other case minimizes into PiP and brings the host app forward.
            webView.setOnSwipeDown {
                if (!IxmeRioBasePlayer.isEnabledPictureInPictureMode()) return@setOnSwipeDown
                if (viewModel.isSwipeDown) {
                    if (viewModel.isLandscapeVideo() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        //landscape video 인 경우 landscape mode 일때
                        toPortrait()
                    } else {
                        //pip 모드 진입
                        IxmeRioBasePlayer.sendEvent(
                            this@IxmeRioBasePlayerActivity,
                            "swipe_pip_mode",
                            IxmeRioLog.Feature.ACTION
                        )
                        minimize()
                    }
                }
            }
            // Log lines coming from script evaluation in the page are routed to the SDK debug log.
            webView.setEvaluateLogListener { message -> message.debugIxmeRioLog() }
        }

        if (webView is IxmeRioPlayerWebView) {
            (webView).run {
                // In portrait, the first pinch turns pinching off. In landscape, pinching in
                // letterboxes the video and pinching out zooms it to fill, and the error image
                // follows the same mode.
                setOnPinchInOutListener(object : IxmeRioPlayerWebView.OnPinchInOutListener {
                    override fun onPinch(pinch: IxmeRioPlayerWebView.Pinch) {
                        if (this@IxmeRioBasePlayerActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            webView.setCanPinchInOut(false)
                        } else {
                            if (pinch == IxmeRioPlayerWebView.Pinch.IN) {
                                playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                                errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                            } else if (pinch == IxmeRioPlayerWebView.Pinch.OUT) {
                                playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                                errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            }
                        }
                    }
                })
                // Both branches install the same client. A finished page load hides whichever
                // loading indicator is in use.
                webViewClient = object : IxmeRioWebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        hideProgressBar()
                    }
                }
            }
        } else {
            webView.webViewClient = object : IxmeRioWebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    hideProgressBar()
                }
            }
        }

        // JavaScript alert and confirm dialogs are answered at once with no UI, so a confirm()
        // call in the page returns true.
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

            // While the page loads, the indicator is shown if the intent's webViewProgress flag is
            // true (its default) and more than a second has passed since onCreate. It is hidden at
            // 100. When animationImageDrawable is set, the frame animation replaces the plain
            // progress bar.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                if (intent.getBooleanExtra("webViewProgress", true) && newProgress < 100) {
                    if (canShowProgressBar.not()) return
                    if (IxmeRioBasePlayer.animationImageDrawable != 0) {
                        imageProgress.visibility = View.VISIBLE
                        animationDrawable?.start()
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                }
                if (newProgress == 100) {
                    if (IxmeRioBasePlayer.animationImageDrawable != 0) {
                        imageProgress.visibility = View.GONE
                        animationDrawable?.stop()
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }

        // The page reaches the view model through the object registered as IxmeRioAppInterface.
        // Removing the old object first keeps a single registration under that name. Registering
        // before initializeViews calls loadUrl makes the bridge available to the first page.
        val bridgeInterface = IxmeRioPlayerBridgeInterface(webView, viewModel)
        webView.apply {
            removeJavascriptInterface("IxmeRioAppInterface")
            addJavascriptInterface(bridgeInterface, "IxmeRioAppInterface")
        }
    }

    /**
     * Checks this app's picture-in-picture app op, which the user controls in system settings. Q
     * and later use unsafeCheckOpNoThrow, and O to P use the deprecated variant. Any mode other
     * than MODE_ALLOWED counts as not allowed, and versions below O return false.
     */
    private fun isAllowedPip(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(),
                    packageName
                ) == AppOpsManager.MODE_ALLOWED
            } else {
                @Suppress("DEPRECATION")
                appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(),
                    packageName
                ) == AppOpsManager.MODE_ALLOWED
            }
        } else {
            false
        }
    }

    /**
     * When PiP is allowed, this hides the overlay and asks setPipRatio to enter PiP. It then
     * raises the host app's task unless showClientApp is false, which is what onUserLeaveHint
     * passes. When PiP is not allowed, it offers to open the system PiP settings. Below O, it
     * reports UNSUPPORTED_OS_PIP_MODE through IxmeRioBasePlayer.onError.
     */
    private fun minimize(showClientApp: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip()) {
                hideWebView()
                setPipRatio()
                if (showClientApp) pullUpClientApp()
            } else {
                "Picture-in-Picture not allowed.".debugIxmeRioLog()
                // Ask the user to allow Picture-in-Picture in the system settings
                showConfirmDialog(getString(R.string.ixmerio_player_alert_move_to_pip_settings), {
                    // The settings action is given as a literal string, and the package URI points
                    // the settings page at this app.
                    val settingsIntent = Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS")
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    settingsIntent.data = Uri.fromParts("package", packageName, null)
                    startActivity(settingsIntent)
                    // The toast names the app through its label. A failure here is logged after
                    // the settings screen has already been started.
                    try {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.ixmerio_player_alert_move_to_pip_settings_text,
                                applicationInfo.loadLabel(packageManager).toString()
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        e.errorIxmeRioLog()
                    }
                })
            }
        } else {
            IxmeRioBasePlayer.onError(
                this, IxmeRioCommonError(IxmeRioCommonErrorData.UNSUPPORTED_OS_PIP_MODE)
            )
        }
    }

    /**
     * Picks width:height from the configured PiP ratio and flips it for landscape videos. For
     * example, RATIO_3X4 gives 3:4 for a portrait video and 4:3 for a landscape one, and an
     * unlisted value gives 9:16 or 16:9. The last argument asks the view model to enter PiP only
     * when the player is not already in it.
     */
    private fun setPipRatio() {
        if (isAllowedPip().not()) return
        val isLandscapeVideo = viewModel.isLandscapeVideo()
        val (numerator, denominator) = when (IxmeRioBasePlayer.getPIPRatio()) {
            IxmeRioPIPRatio.RATIO_1X1 -> 1 to 1
            IxmeRioPIPRatio.RATIO_1X2 -> if (isLandscapeVideo) 2 to 1 else 1 to 2
            IxmeRioPIPRatio.RATIO_2X3 -> if (isLandscapeVideo) 3 to 2 else 2 to 3
            IxmeRioPIPRatio.RATIO_3X4 -> if (isLandscapeVideo) 4 to 3 else 3 to 4
            else -> if (isLandscapeVideo) 16 to 9 else 9 to 16
        }
        viewModel.setRatio(numerator, denominator, isPipMode.not())
    }

    /**
     * Brings the host app's task in front of the player. From M on, it prefers the task whose base
     * intent has the LAUNCHER category. Without such a task, it moves to front each task whose
     * base activity class name lacks "IxmeRio" and skips tasks that have no base activity. Below
     * M, nothing is moved. Exceptions are logged and swallowed.
     */
    private fun pullUpClientApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val appTasks = activityManager.appTasks

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // launcher task 가 별도로 있는 app
                    val launcherTask = appTasks.firstOrNull { appTask ->
                        appTask.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true
                    }
                    launcherTask?.moveToFront()
                    if (launcherTask == null) {
                        appTasks.forEach { appTask ->
                            if (appTask.taskInfo.baseActivity?.className?.contains("IxmeRio") != false) {
                                return@forEach
                            } else if (appTask.taskInfo.baseActivity != null) {
                                appTask.moveToFront()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.errorIxmeRioLog()
        }
    }

    /**
     * Wraps the URL in a plain-text ACTION_SEND chooser with no title. It runs under
     * shareCustomLock.
     */
    private fun showShareCustomDialog(url: String) {
        showShareSheet({
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }, null))
        }, shareCustomLock)
    }

    /**
     * Launches the caller's own share intent as it is, also under shareCustomLock.
     */
    private fun showShareCustomDialog(shareIntent: Intent) {
        showShareSheet({
            startActivity(shareIntent)
        }, shareCustomLock)
    }

    /**
     * Lets only one share launch through at a time. A second call while the lock is held is
     * dropped. The lock is released when the activity resumes after the chooser, or at once if
     * startActivity throws.
     */
    private inline fun showShareSheet(crossinline callback: () -> Unit, lock: AtomicBoolean) {
        // getAndSet tests and claims the lock in one atomic step, so two quick taps cannot both
        // pass.
        if (lock.getAndSet(true)) return

        lifecycleScope.launch {
            try {
                callback()
            } catch (e: Exception) {
                // The lock is released before the exception is rethrown, so a failed launch does
                // not block the next share until onResume.
                lock.set(false)
                throw e
            }
        }
    }

    /**
     * Fades the native player view in the first time a stream is prepared. Later calls return at
     * once, even when the first call found no player view. A portrait FIT-mode video on a phone
     * fades over 600 ms, and other cases over 300 ms, both after a 300 ms offset.
     */
    private fun prepareVideo() {
        if (isStartedAnimation.getAndSet(true).not()) {
            playerViewListener.getCurrentPlayerView()?.clearAnimation()
            playerViewListener.getCurrentPlayerView()?.let { playerView ->
                val animation = AnimationUtils.loadAnimation(this, R.anim.ixmerio_fade_in)
                    .apply {
                        duration =
                            if (viewModel.isLandscapeVideo() || isTablet() || IxmeRioBasePlayer.resizeMode != IxmeRioResizeMode.FIT) {
                                300
                            } else {
                                600
                            }
                        startOffset = 300
                    }
                playerView.startAnimation(animation)
            }
        }
    }

    /**
     * 비디오의 가로세로 비율을 넣어주면, 그 비율에 맞게 조절된 Rect 를 리턴한다.
     * @param numerator 가로
     * @param denominator 세로
     * @return [Rect] 비디오의 비율에 맞게 조절된 사각형.
     */
    private fun getSourceRectHint(numerator: Int, denominator: Int, rect: Rect): Rect {
        // A non-positive ratio part returns the rect unchanged, which also avoids dividing by zero
        // below.
        if (numerator <= 0 || denominator <= 0) {
            return rect
        }
        val left = rect.left
        val width = rect.right - left
        val height = rect.bottom - rect.top

        // A full-width ratio box needs fullWidthBoxHeight rows. width / numerator is an integer
        // division done first. Example: a 1080x2400 rect at 9:16 gives 1080 / 9 * 16 = 1920.
        // Since 2400 > 1920, the rect keeps full width and becomes rows 240..2160. At 16:9 it
        // gives 1080 / 16 * 9 = 603, so the rect spans 301 rows either side of its centre.
        val fullWidthBoxHeight = width / numerator * denominator
        // This width multiplies before it divides. Example: a 2400x1080 rect at 16:9 needs 2400 /
        // 16 * 9 = 1350 rows, which is more than 1080, so the else branch keeps full height and
        // uses 1080 * 16 / 9 = 1920 columns, which is columns 240..2160.
        val fullHeightBoxWidth = height * numerator / denominator

        if (height > fullWidthBoxHeight) {
            val offset = fullWidthBoxHeight / 2
            val centerY = rect.exactCenterY().toInt()
            // The passed rect is edited in place and then returned. setAspectRatio hands in a
            // fresh Rect for each call.
            rect.set(left, centerY - offset, rect.right, centerY + offset)
        } else {
            val offset = fullHeightBoxWidth / 2
            val centerX = rect.exactCenterX().toInt()
            rect.set(centerX - offset, rect.top, centerX + offset, rect.bottom)
        }
        return rect
    }

    /**
     * Forwards the enum's text. UNKNOWN passes null.
     */
    private fun setScreenOrientation(orientation: Orientation) {
        setScreenOrientation(orientation.text)
    }

    /**
     * Polls the player every 500 ms and, while it plays, passes the position in seconds to the
     * view model. For example, 12345 ms becomes 12.345. Cancelling the old job first keeps a
     * single poller running. repeat(Int.MAX_VALUE) runs until onStop, releaseVideo or the end of
     * lifecycleScope cancels it.
     */
    private fun startDurationCheck() {
        progressJob?.cancel()
        progressJob = lifecycleScope.launch {
            repeat(Int.MAX_VALUE) {
                if (playerViewListener.isPlaying()) {
                    viewModel.videoTimeUpdated(playerViewListener.getCurrentPosition().toFloat() / 1000)
                }
                delay(500)
            }
        }
    }

    /**
     * On tablets in one build flavor, this adds keepAspectOnTabletPortrait=false. Phones and other
     * flavors get the builder back unchanged.
     */
    private fun Uri.Builder.addKeepAspectOnTabletPortrait(): Uri.Builder {
        return if (isTablet()) {
            when (BuildConfig.FLAVOR) {
                "ebay" -> {
                    this.appendQueryParameter("keepAspectOnTabletPortrait", "false")
                }
                else -> {
                    this
                }
            }
        } else {
            this
        }
    }

    /**
     * Appends osType, osVersion, the device model and mccmnc, so the page can adapt to the device
     * and network. The same values are written to the debug log.
     */
    private fun Uri.Builder.addDeviceInfo(): Uri.Builder {
        val osVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL
        val mcc_mnc = telephonyManager.mccMnc()

        log("deviceInfo", "osVersion=$osVersion, model=$deviceModel, mcc_mnc=$mcc_mnc")
        return this.appendQueryParameter("osType", "a")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("device", deviceModel)
            .appendQueryParameter("mccmnc", mcc_mnc)
    }


    private fun showProgressBar() {
        intent.putExtra("webViewProgress", true)
        if (canShowProgressBar.not()) return
        if (IxmeRioBasePlayer.animationImageDrawable != 0) {
            imageProgress.visibility = View.VISIBLE
            animationDrawable?.start()
        } else {
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Clearing webViewProgress in the intent stops onProgressChanged from showing the indicator
     * again until something sets the flag back to true. Both indicators are hidden, whichever one
     * is configured.
     */
    private fun hideProgressBar() {
        intent.putExtra("webViewProgress", false)
        progressBar.visibility = View.GONE
        imageProgress.visibility = View.GONE
        if (IxmeRioBasePlayer.animationImageDrawable != 0) {
            if (animationDrawable != null) {
                animationDrawable?.stop()
            }
        }
    }

    /**
     * True once more than 1000 ms have passed since onCreateTimeMillis, so a fast first load does
     * not flash a loader.
     */
    private val canShowProgressBar: Boolean
        get() {
            return System.currentTimeMillis() - onCreateTimeMillis > 1000
        }

    /**
     * The cast selects the Context extension function. Without it, the call would resolve to this
     * member and recurse.
     */
    private fun isTablet(): Boolean = (this as Context).isTablet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")

        // The first callback feeds the audio-gain throttle, unless audio mixes with other apps,
        // and then the unmute throttle. The second callback feeds the mute throttle. The observer
        // watches Settings.System and its descendants, and onDestroy unregisters it.
        volumeObserver = IxmeRioVolumeObserver(this, {
            if (!IxmeRioBasePlayer.isMixWithOthers()) {
                audioGainThrottle.invoke(Unit)
            }
            videoUnmutedThrottle.invoke(Unit)

        }, {
            videoMutedThrottle.invoke(Unit)
        })

        contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, true, volumeObserver!!
        )

        // The layout must be in place before the abstract views are read below.
        setContentView(getLayoutResource())

        window?.setBackgroundDrawableResource(R.drawable.bg_player_transparent_ixmerio)

        // Puts accessibility focus on the web view when it does not hold it, so screen readers
        // start on the player page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (webView.isAccessibilityFocused.not()) {
                webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
        }

        IxmeRioBasePlayer.run {
            // Without a handler or query parameters set on IxmeRioBasePlayer, the player cannot
            // start. It brings the host app forward and finishes, and finish() is overridden to go
            // through close().
            if (handler == null || queryParameters.isEmpty()) {
                Log.e("IxmeRio", "IxmeRio handler not set.")
                pullUpClientApp()
                finish()
                return
            }
            playerFragmentManager = supportFragmentManager
            // A preview bitmap handed over for the shared-element transition is shown with the
            // scale type the video will use, then cleared from the static holder.
            transitionBitmap?.let { previewBitmap ->

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    transitionImageView.transitionName =
                        getString(R.string.ixmerio_player_transition_preview)
                }
                transitionImageView.visibility = View.VISIBLE
                if (viewModel.isLandscapeVideo() || isTablet() || IxmeRioBasePlayer.resizeMode == IxmeRioResizeMode.FIT) {
                    transitionImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                } else {
                    transitionImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                transitionImageView.setImageBitmap(previewBitmap)
                playerViewListener.getCurrentPlayerView()?.setBackgroundColor(Color.TRANSPARENT)
                transitionBitmap = null
            }
            hidePreview()
            registerActivityListener()
            // A non-zero progressColor tints the indeterminate drawable with SRC_IN.
            // BlendModeColorFilter is used from Q, and PorterDuffColorFilter before that.
            if (progressColor != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    progressBar.progress.indeterminateDrawable.colorFilter =
                        BlendModeColorFilter(progressColor, BlendMode.SRC_IN)
                } else {
                    @Suppress("DEPRECATION")
                    progressBar.progress.indeterminateDrawable.colorFilter =
                        PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_IN)
                }
            }
            // A value of -1 leaves that bar's color as the theme set it.
            if (systemBarColorData.statusBarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window?.statusBarColor = systemBarColorData.statusBarColor
            }
            if (systemBarColorData.navigationBarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window?.navigationBarColor = systemBarColorData.navigationBarColor
            }
            // The configured resource is cast to AnimationDrawable, so a resource of any other
            // drawable type throws here.
            if (IxmeRioBasePlayer.animationImageDrawable != 0) {
                imageProgress.background = ContextCompat.getDrawable(this@IxmeRioBasePlayerActivity, IxmeRioBasePlayer.animationImageDrawable)
                animationDrawable = imageProgress.background as AnimationDrawable
            }
            playerViewListener.onCreate()
            // Mute and unmute requests from the host act only when the view model reports a live
            // stream URL. They then update both the page and the native volume.
            onAudioMuteListener = object : OnAudioMuteListener {
                override fun onMute() {
                    if (viewModel.isLiveStreamUrlNotEmpty()) {
                        webView.setVideoMute(true)
                        mute(true)
                    }
                }

                override fun onUnmute() {
                    if (viewModel.isLiveStreamUrlNotEmpty()) {
                        webView.setVideoMute(false)
                        mute(false)
                    }
                }
            }
            onShareListener = object : OnShareListener {
                override fun onShare(url: String) {
                    super.onShare(url)
                    showShareCustomDialog(url)
                }

                override fun onShare(shareIntent: Intent) {
                    super.onShare(shareIntent)
                    showShareCustomDialog(shareIntent)
                }
            }
            // After a custom dialog closes for a landscape video, the bars are shown again in
            // portrait and hidden again in landscape.
            onCustomDialogDismissListener = DialogInterface.OnDismissListener {
                if (viewModel.isLandscapeVideo()) {
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        showSystemUI()
                    } else {
                        hideSystemUI()
                    }
                }
            }
            // The clients and the bridge must be installed before initializeViews issues the first
            // loadUrl.
            initWebView(webView)
            setStatus(IxmeRioPlayerMode.Full)
            initializeViews(intent)
            viewModel.onCreate()
            // When screen capture is disabled, FLAG_SECURE keeps the player window out of
            // screenshots and recordings.
            if (IxmeRioBasePlayer.isPlayerScreenCaptureEnabled().not()) {
                window?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            sendEvent(this@IxmeRioBasePlayerActivity, "player_start", IxmeRioLog.Feature.ACTION, mapOf(Pair("type", if (isPipMode) "pip" else "normal")))

            // Campaign metadata is fetched only when the launch URL carries both ak and ck. The
            // campaignMetaDataSuccessLiveData observer below handles the result.
            with(intent?.getStringExtra(EXTRA_WEB_URL) ?: webView.url ?: "") {
                if (this.isNotEmpty()) {
                    val uri = runCatching { Uri.parse(this) }.getOrNull()
                    val authKey = uri?.getQueryParameter("ak")
                    val creatorKey = uri?.getQueryParameter("ck")
                    if (authKey != null && creatorKey != null) {
                        viewModel.getCampaignMetaData(authKey, creatorKey)
                    }
                }
            }

            // These two observers use observeForever on static LiveData, so onDestroy removes them
            // explicitly.
            closeLiveData.observeForever(closeObserver)
            changeUserLiveData.observeForever(changeUserObserver)
            sendCommandMessageLiveData.observeForStatic(this@IxmeRioBasePlayerActivity) { message ->
                viewModel.sendCommandMessage(message.command, message.payload)
            }
            // A PiP request from the host is ignored when the status is already PIP. Otherwise the
            // status is updated before minimize runs.
            setPIPModeLiveData.observeForStatic(this@IxmeRioBasePlayerActivity) {
                if (getStatus() != IxmeRioPlayerMode.PIP) {
                    setStatus(IxmeRioPlayerMode.PIP)
                    minimize()
                }
            }
            IxmeRioNetworkChecker.networkTypeLiveData.observeForStatic(this@IxmeRioBasePlayerActivity) { status ->
                webView.onChangedNetworkCapability(status)
            }
            // Copies the campaign ids into campaignConfig, which onDestroy checks before sending
            // the dismiss trace, and logs the show trace.
            viewModel.campaignMetaDataSuccessLiveData.observe(this@IxmeRioBasePlayerActivity) { campaign ->
                viewModel.campaignConfig.apply {
                    campaignId = campaign.campaignId
                    activityType = campaign.activityType
                }
                viewModel.sendEventTrace(
                    "DETAIL_ON_SDK_PLAYER_SHOW",
                    IxmeRioEvent.EventCategory.DETAIL_PLAYER,
                    IxmeRioEvent.EventType.SYSTEM,
                    ixmerioSessionId
                )
                // The layout is adjusted only for a live campaign whose orientation is not
                // LANDSCAPE and whose URL differs from the current stream. Such a stream is locked
                // to portrait. It zooms only for an explicit PORTRAIT orientation on a phone
                // outside FIT mode, and otherwise it letterboxes.
                val liveUrl = campaign.liveUrl ?: return@observe
                if (campaign.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) return@observe
                if (liveUrl != viewModel.liveStreamUrl) {
                    setFixedPortrait()
                    setStatusBarOption()
                    campaign.videoAspectRatio?.let { setAspectRatio(it, false) }
                    if (campaign.orientation == IxmeRioPlayerLiveOrientation.PORTRAIT && !isTablet() &&
                        IxmeRioBasePlayer.resizeMode != IxmeRioResizeMode.FIT
                    ) {
                        playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    } else {
                        playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    hideProgressBar()
                }
            }

            IxmeRioNetworkChecker.registerDefaultNetworkCallback(this@IxmeRioBasePlayerActivity)
            viewModel.setLifecycleObserver(this@IxmeRioBasePlayerActivity)
            // This starts the one-second window that canShowProgressBar measures.
            onCreateTimeMillis = System.currentTimeMillis()
            // A recreated activity that was in PiP keeps the overlay hidden. Otherwise the overlay
            // fades in.
            isPipMode = savedInstanceState?.getBoolean(EXTRA_IS_PIP_MODE) == true
            if (isPipMode) {
                hideWebView()
            } else {
                showWebViewAnimation()
            }

            logInternal("APP Version", appVersion.toString())
            logInternal("SDK Version", getSDKVersion().toString())
        }
    }

    /**
     * If the device is already in landscape, this hides the bars and locks to sensor landscape. It
     * then installs a listener that follows the physical rotation for landscape videos. Readings
     * are accepted only when they agree with the current configuration: 90 or 270 in landscape, 0
     * or 180 in portrait.
     */
    override fun setLandscapeMode() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUI()
            setScreenOrientation(Orientation.LANDSCAPE)
        }
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (viewModel.isLandscapeVideo().not()) return
                // Example: an angle of 100 maps to ROTATION_270 and 250 maps to ROTATION_90, while
                // 20 and 330 both map to ROTATION_0.
                val currentOrientation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0 // (세로보기)
                }
                // A change from the previously accepted rotation unlocks sensor rotation through
                // the debounced task. Repeated identical readings do nothing.
                val rotationTask = {
                    preRotation = currentRotation
                    currentRotation = currentOrientation
                    if (preRotation != currentRotation) {
                        requestedOrientationTask.invoke(Unit)
                    }
                }
                val currentConfigurationOrientation = resources.configuration.orientation
                if (currentConfigurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270) {
                        rotationTask.invoke()
                    }
                } else if (currentConfigurationOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) {
                        rotationTask.invoke()
                    }
                }
            }
        }.apply {
            // Devices without an orientation sensor never enable the listener, so rotation follows
            // the requested orientation alone.
            if (canDetectOrientation()) enable()
        }
    }

    /**
     * For landscape videos, this keeps the window flags and the requested orientation in line with
     * the new configuration unless the player is in PiP. It also closes the chat input and resends
     * the safe-area margins for the current rotation. Other content goes through initializeViews,
     * which reloads only if the URL changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (viewModel.isLandscapeVideo()) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    hideSystemUI()
                    if (isPipMode.not()) {
                        setScreenOrientation(Orientation.LANDSCAPE)
                    }
                }

                Configuration.ORIENTATION_PORTRAIT -> {
                    if (isPipMode.not()) {
                        setScreenOrientation(Orientation.PORTRAIT)
                    }
                    showSystemUI()
                }

                else -> {}
            }
            chatInputDialog.dismiss()
            sendSafeAreaOnRotationChanged(rotation)
        }
        if (isPipMode.not() && viewModel.isLandscapeVideo().not()) initializeViews(intent)
    }

    /**
     * A relaunch through intent() arrives here. Storing the new intent means later reads of
     * EXTRA_WEB_URL and webViewProgress see it. The page reloads if needed, and the landscape
     * position overrides are cleared.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log("onNewIntent")
        setIntent(intent)
        initializeViews(intent)
        resetInternalProperty()
    }

    /**
     * Returns the player, background and error views to full size at the origin, forgets the saved
     * landscape params and reapplies the default resize mode.
     */
    override fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )
        setPlayerViewPositionForLandscape(0F, 0F)
        landscapeLayoutParams = null
        setResizeMode()
    }


    /**
     * A hidden status bar takes precedence over a transparent one. If neither option is set, the
     * bar stays as it is.
     */
    override fun setStatusBarOption() {
        if (IxmeRioBasePlayer.isVisibleStatusBar().not()) {
            hideStatusBar()
        } else if (IxmeRioBasePlayer.isTransparentStatusBar) {
            makeStatusBarTransparent()
        }
    }

    override fun resetStatusBarOption() {
        showSystemBars()
    }

    override fun onStart() {
        super.onStart()
        log("onStart")

        // The position poller restarts only if onStop interrupted a running one.
        if (isResumeProgressJob) {
            startDurationCheck()
            isResumeProgressJob = false
        }
        viewModel.onStart()
        checkAccessibility()
    }

    override fun onResume() {
        super.onResume()
        log("onResume")
        // Returning from a share chooser resumes the activity, which opens the next share.
        shareLock.set(false)
        shareCustomLock.set(false)
        // An overlay left hidden while the player is not in PiP fades back in.
        if (!isPipMode && webView.visibility != View.VISIBLE) {
            showWebViewAnimation()
        }
        orientationListener?.run {
            if (canDetectOrientation()) enable()
        }

        // Landscape hides the system bars again, since they may have reappeared while the activity
        // was paused.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUI()
        }
    }

    /**
     * Tells the page whether to use screen-reader mode. It first tries to give the web view
     * accessibility focus and then reports whether the view holds it. Below Lollipop it reports
     * false.
     */
    override fun checkAccessibility() {
        viewModel.sendCommandMessage("SET_USE_SCREEN_READER", mapOf("useScreenReader" to
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (webView.isAccessibilityFocused.not()) {
                        webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                        webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                    }
                    webView.isAccessibilityFocused
                } else {
                    false
                }
        ))
    }

    override fun onPause() {
        super.onPause()
        log("onPause")
        // This pairs with the enable call in onResume, so no rotation events arrive while the
        // activity is paused.
        orientationListener?.disable()
    }

    override fun onStop() {
        super.onStop()
        log("onStop")
        // Only an active poller is cancelled, and isResumeProgressJob records it so onStart can
        // restart it.
        progressJob?.run {
            if (isActive) {
                isResumeProgressJob = true
                cancel()
            }
        }
        viewModel.onStop()
    }

    /**
     * Undoes onCreate's registrations on the static IxmeRioBasePlayer state, the content resolver
     * and the network callback, so those hooks stop pointing at this activity. The dismiss trace
     * is sent only if campaign metadata arrived.
     */
    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        IxmeRioBasePlayer.apply {
            closeLiveData.removeObserver(closeObserver)
            changeUserLiveData.removeObserver(changeUserObserver)
            volumeObserver?.run {
                this@IxmeRioBasePlayerActivity.contentResolver.unregisterContentObserver(this)
            }
            onAudioMuteListener = null
            onShareListener = null
            onCustomDialogDismissListener = null
            IxmeRioNetworkChecker.unregisterNetworkCallback(this@IxmeRioBasePlayerActivity)
            viewModel.destroy()
            unregisterActivityListener()
            release()
            sendEvent(this@IxmeRioBasePlayerActivity, "player_close", IxmeRioLog.Feature.ACTION, mapOf(Pair("type", if (isPipMode) "pip" else "normal")))
            if (viewModel.campaignConfig.campaignId != null) {
                viewModel.sendEventTrace("DETAIL_ON_SDK_PLAYER_DISMISS",
                    IxmeRioEvent.EventCategory.DETAIL_PLAYER,
                    IxmeRioEvent.EventType.SYSTEM,
                    ixmerioSessionId
                )
            }

        }
    }

    override fun onBackPressed() {
        // Until the view model reports the video initialized, the default back handling applies.
        // After that, the view model decides what back does.
        if (viewModel.isVideoInitialized.not()) {
            super.onBackPressed()
            return
        }
        viewModel.onClickSystemBackButton()
    }

    /**
     * A Home or recent-apps press enters PiP without raising the host app. This is skipped while
     * shareLock is held, because opening the web share chooser can also cause this callback.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        log("onUserLeaveHint")
        if (shareLock.get()) return
        if (isAllowedPip()) {
            minimize(false)
        }
    }

    /**
     * Keeps isPipMode, the view model and the events in step with the system PiP state, and
     * rearranges the views for the small window or the full screen.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        log("onPictureInPictureModeChanged", "onPictureInPictureModeChanged : $isInPictureInPictureMode")
        IxmeRioBasePlayer.logInternal("IxmeRioLogType.APP", "플레이어 윈도우 상태 : ${if (isInPictureInPictureMode) "pip" else "fullscreen"}")

        // State and events are updated only while the activity is at least STARTED.
        lifecycle.currentState.let { state ->
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                isPipMode = isInPictureInPictureMode
                viewModel.onPIPModeChanged(isInPictureInPictureMode)

                // When the player leaves PiP with auto-rotate on, a landscape video gets its
                // sensor rotation back through the debounced task.
                if (isInPictureInPictureMode.not() && isRotationScreenEnabled()) {
                    if (viewModel.isLandscapeVideo()) {
                        requestedOrientationTask.invoke(Unit)
                    }
                }

                if (isInPictureInPictureMode) {
                    IxmeRioBasePlayer.sendEvent(this@IxmeRioBasePlayerActivity, "player_to_pip_mode", IxmeRioLog.Feature.ACTION)
                    viewModel.sendEventTrace(
                        "PLAYER_TO_PIP_MODE",
                        IxmeRioEvent.EventCategory.PIP,
                        IxmeRioEvent.EventType.USER,
                        ixmerioSessionId
                    )
                } else {
                    IxmeRioBasePlayer.sendEvent(this@IxmeRioBasePlayerActivity, "pip_to_player_mode", IxmeRioLog.Feature.ACTION)
                    viewModel.sendEventTrace(
                        "PIP_TO_PLAYER_MODE",
                        IxmeRioEvent.EventCategory.PIP,
                        IxmeRioEvent.EventType.USER,
                        ixmerioSessionId
                    )
                }
            }
        }
        val isLandscapeVideo = viewModel.isLandscapeVideo()
        if (isInPictureInPictureMode) {
            // Entering PiP resets a landscape video to full size at the origin and portrait
            // orientation. Dialogs close, the overlay hides, and the video zooms to fill the
            // window.
            if (isLandscapeVideo) {
                setPlayerViewLayoutParamsForLandscape(
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                )
                setPlayerViewPositionForLandscape(0F, 0F)
                setScreenOrientation(Orientation.PORTRAIT)
            }
            IxmeRioBasePlayer.closeDialogFragment()
            hideWebView()
            val currentPlayerView = playerViewListener.getCurrentPlayerView()
            if (playerViewListener.isPlaying() && currentPlayerView != null) {
                currentPlayerView.setBackgroundColor(Color.TRANSPARENT)
            }
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            backgroundWebView.showPipMode()
        } else {
            // Leaving PiP restores the saved landscape layout. After 200 ms, it shows the
            // background and reopens sensor rotation for landscape videos.
            if (isLandscapeVideo && landscapeLayoutParams != null) {
                setPlayerViewLayoutParamsForLandscape(landscapeLayoutParams!!)
            }
            lifecycleScope.launch {
                delay(200)
                backgroundWebView.show(isTablet())
                if (isLandscapeVideo && isRotationScreenEnabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
            showWebViewAnimation()
            val currentPlayerView = playerViewListener.getCurrentPlayerView()
            if (playerViewListener.isPlaying() && currentPlayerView != null) {
                currentPlayerView.setBackgroundColor(Color.BLACK)
            }
            // If the activity is not at least STARTED when it leaves PiP, as happens when the PiP
            // window is dismissed rather than expanded, the player closes.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED).not()) {
                close()
            }
        }
    }

    /**
     * finish() is routed through close(), so callers of finish also report CLOSING and remove the
     * task.
     */
    override fun finish() {
        log("finish")
        close()
    }

    /**
     * Passes the ratio string to the background web view and shows it, using the tablet flag for
     * its layout.
     */
    override fun setAspectRatio(ratio: String, isLandscapeVideo: Boolean) {
        backgroundWebView.setAspectRatio(ratio, isLandscapeVideo)
        backgroundWebView.show(isTablet())
    }

    override fun showPosterImage(url: String?, isHidePlayerView: Boolean) {
        // A null URL leaves the background and views as they are.
        url ?: return
        backgroundWebView.setImage(url, viewModel.isLandscapeVideo())
        backgroundWebView.show(isTablet())
        if (isHidePlayerView) {
            errorImageView.visibility = View.INVISIBLE
        }
        val currentPlayerView = playerViewListener.getCurrentPlayerView()
        // For non-live content, the player view turns transparent so the poster shows through.
        if (!viewModel.isLiveStreamUrlNotEmpty() && currentPlayerView != null) {
            currentPlayerView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Null arguments keep the dialog's current values.
     */
    override fun setChatInputViewInfo(hint: String?, btnText: String?, maxLength: Int?) {
        hint?.let { chatInputDialog.setHint(it) }
        btnText?.let { chatInputDialog.setSendBtnText(it) }
        maxLength?.let { chatInputDialog.setMaxLength(maxLength) }
    }

    /**
     * Shares requested by the web page go through shareLock, which also blocks onUserLeaveHint
     * from entering PiP.
     */
    override fun showShareSheet(data: IxmeRioPlayerShareData) {
        showShareSheet({
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, data.url)
            }, null))
        }, shareLock)
    }

    /**
     * Created on first use with the default hint and button text. setChatInputViewInfo can replace
     * them later.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(this, BasePlayerChatInputListener(this)).apply {
            setHint(getString(R.string.ixmerio_player_hint_chat_input))
            setSendBtnText(getString(R.string.ixmerio_player_send))
        }
    }

    /**
     * An explicit mute state takes precedence. Otherwise, with start-muted off, the video counts
     * as muted if the music stream volume is 0, and with start-muted on it counts as muted. Every
     * branch returns a non-null value.
     */
    private val isVideoMuted: Boolean?
        get() {
            return videoMuted ?: if (!IxmeRioBasePlayer.isMuteWhenPlayStart()) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
            } else {
                true
            }
        }

    /**
     * Gains audio focus for live streams only. The volume observer reaches this callback through
     * audioGainThrottle.
     */
    private val audioGainCallback: (Unit) -> Unit = {
        if (viewModel.isLiveStreamUrlNotEmpty()) {
            viewModel.gainAudioFocus(this@IxmeRioBasePlayerActivity)
            gainAudio()
        }
    }

    private val videoUnmutedCallback: (Unit) -> Unit = {
        if (viewModel.isLiveStreamUrlNotEmpty()) {
            webView.setVideoMute(false)
            mute(false)
        }
    }

    private val videoMutedCallback: (Unit) -> Unit = {
        if (viewModel.isLiveStreamUrlNotEmpty()) {
            // Mutes only when the music stream index is exactly 0. If no AudioManager is
            // available, the index becomes -1 and the mute state is left unchanged.
            val audioManager = (getSystemService(AUDIO_SERVICE) as? AudioManager) ?: null
            val currentVolumeIndex = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: -1
            if (currentVolumeIndex.compareTo(0) == 0) {
                webView.setVideoMute(true)
                mute(true)
            }
        }
    }

    /**
     * These wrap the callbacks above in throttleFirst with a 300 ms window on lifecycleScope. The
     * volume observer from onCreate calls these wrappers instead of the callbacks directly.
     */
    private val audioGainThrottle by lazy { throttleFirst<Unit>(300, lifecycleScope, audioGainCallback) }

    private val videoUnmutedThrottle by lazy { throttleFirst<Unit>(300, lifecycleScope, videoUnmutedCallback) }

    private val videoMutedThrottle by lazy { throttleFirst<Unit>(300, lifecycleScope, videoMutedCallback) }

    /**
     * Each call replaces the dismiss listener. On dismiss, it reports that the keyboard is hidden
     * and restores the bar state for landscape videos.
     */
    override fun showChatInputView() {
        chatInputDialog.setLandscapeVideo(viewModel.isLandscapeVideo())
        chatInputDialog.show()
        chatInputDialog.setOnDismissListener {
            viewModel.onKeyboardHide()
            if (viewModel.isLandscapeVideo()) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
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
        minimize()
    }

    /**
     * Unlike enterPIP, this does nothing when PiP is disallowed, instead of offering the settings
     * prompt.
     */
    override fun enterPipOrSkip() {
        if (isAllowedPip()) {
            minimize()
        }
    }

    /**
     * Forwards the tuning values unchanged to the native player and then starts the position
     * poller.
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
        playerViewListener.initializePlayer(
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
            bufferForPlaybackAfterRebufferMs,
        )
        startDurationCheck()
    }

    override fun initializeWeb() {
    }

    override fun seekTo(positionMs: Long) {
        playerViewListener.seekTo(positionMs)
    }

    override fun prepareHlsVideo(url: String?) {
        log("prepareHlsVideo", url ?: "")
        prepareVideo()
        // The player headers are appended to the URL as query parameters. If that yields null, the
        // method returns before the player is called, but prepareVideo has already started the
        // fade.
        return playerViewListener.prepareHlsVideo(url.appendQueryParameters(IxmeRioCommonNetwork.getPlayerHeader()) ?: return)
    }

    override fun prepareRtcDiscoveryVideo(url: String?) {
        log("prepareRtcDiscoveryVideo", url ?: "")
        prepareVideo()
        // Same flow as prepareHlsVideo, for the RTC discovery path.
        return playerViewListener.prepareRtcDiscoveryVideo(url.appendQueryParameters(IxmeRioCommonNetwork.getPlayerHeader()) ?: return)
    }

    override fun prepareRtcSignalingVideo(url: String?) {
        log("prepareRtcSignalingVideo", url ?: "")
        prepareVideo()
        // Same flow as prepareHlsVideo, for the RTC signaling path.
        return playerViewListener.prepareRtcSignalingVideo(url.appendQueryParameters(IxmeRioCommonNetwork.getPlayerHeader()) ?: return)
    }

    override fun isPlaying(): Boolean {
        return playerViewListener.isPlaying()
    }

    override fun isMuted(): Boolean {
        // isVideoMuted is non-null, so the fallback to false does not come into play.
        return isVideoMuted ?: false
    }

    override fun playVideo() {
        playerViewListener.playVideo()

        // The debug log records whether the player container is hardware accelerated.
        log("playVideo", "하드웨어 가속 : ${playerViewParent.isHardwareAccelerated}")
    }

    override fun pauseVideo() {
        playerViewListener.pauseVideo()
    }

    override fun stopVideo() {
        playerViewListener.stopVideo()
    }

    override fun releaseVideo() {
        log("releasePlayer", "")
        // The poller is cancelled before the release so it does not query a released player.
        progressJob?.cancel()
        playerViewListener.releaseVideo()
    }

    /**
     * Does nothing until the view model has its configuration. Any existing player is released
     * before a new one is built with the view model's tuning values.
     */
    override fun resetPlayer() {
        if (viewModel.isInitConfiguration.not()) return
        if (isPlayerInit()) {
            releaseVideo()
        }

        // The cache is used only when replay caching is on and isReplayMode() returns true. A null
        // result counts as false.
        val shouldUseCache = viewModel.isReplayCached && viewModel.isReplayMode() == true

        initializePlayer(
            shouldUseCache,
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

    override fun duration(): Long {
        return playerViewListener.getDuration()
    }

    override fun setPlaybackSpeed(rate: Float) {
        playerViewListener.setPlaybackSpeed(rate)
    }

    /**
     * Reports CLOSING with the current PiP flag. From Lollipop on, it removes the whole task.
     * Otherwise it calls Activity.finish directly, which bypasses the overridden finish that calls
     * back into close. overridePendingTransition(0, 0) suppresses the exit animation.
     */
    override fun close() {
        IxmeRioBasePlayer.changedPlayerStatus(isPipMode, IxmeRioPlayerLifecycle.CLOSING)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            super.finish()
        }
        overridePendingTransition(0, 0)
    }

    override fun isChatInputViewShown(): Boolean {
        return chatInputDialog.isShowing()
    }

    override fun deviceMute() {
        // Mutes at the device level in the player, which is separate from the 0/1 volume that
        // setVideoMuted sets.
        playerViewListener.setDeviceMuted(true)
    }

    /**
     * Builds PiP params from the visible player container, or from the background web view when
     * the container is not shown. It adds a source rect hint trimmed to the ratio. Any exception
     * thrown while building or applying the params, such as a ratio the system rejects, is logged.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun setAspectRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        try {
            val rect = Rect()
            (if (playerViewParent.isShown) playerViewParent else backgroundWebView).getGlobalVisibleRect(
                rect
            )
            val sourceRectHint = getSourceRectHint(numerator, denominator, rect)
            val builder = PictureInPictureParams.Builder()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From S on, seamless resizing is turned off.
                builder.setSeamlessResizeEnabled(false)
            }

            val params = builder.setAspectRatio(Rational(numerator, denominator))
                .setSourceRectHint(sourceRectHint)
                .build()

            // On T and later, entering PiP returns without a separate setPictureInPictureParams
            // call. Older versions do both. Without withEnterPip, the params are only stored for a
            // later entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (withEnterPip) {
                    enterPictureInPictureMode(params)
                    return
                }
            } else {
                if (withEnterPip) {
                    enterPictureInPictureMode(params)
                }
            }
            setPictureInPictureParams(params)
        } catch (e: Exception) {
            e.errorIxmeRioLog()
        }
    }

    /**
     * When PiP is disabled in IxmeRioBasePlayer, this returns false without calling the framework.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        return if (IxmeRioBasePlayer.isEnabledPictureInPictureMode()) {
            super.enterPictureInPictureMode(params)
        } else {
            false
        }
    }

    /**
     * The player and the background web view swap visibility. INVISIBLE keeps their layout sizes.
     */
    override fun showPlayerView() {
        playerViewParent.visibility = View.VISIBLE
        backgroundWebView.visibility = View.INVISIBLE

    }

    override fun hidePlayerView() {
        // Hiding the player hides the error image too, so only the background web view remains.
        errorImageView.visibility = View.INVISIBLE
        playerViewParent.visibility = View.INVISIBLE
        backgroundWebView.visibility = View.VISIBLE
    }

    override fun moveToFront() {
        pullUpClientApp()
    }

    /**
     * Places the player where the page asks, with each number converted through toDp. Calls made
     * while in PiP are ignored. isCenterCrop chooses zoom or fit, and the resulting params are
     * kept so leaving PiP can restore them.
     */
    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean) {
        if (isPipMode) return
        "setVideoPosition = ($x, $y, $width, $height, $isCenterCrop)".debugIxmeRioLog()
        if (isCenterCrop) {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        landscapeVideoX = x
        landscapeVideoY = y

        val newLayoutParams = ConstraintLayout.LayoutParams(
            width.toDp(this@IxmeRioBasePlayerActivity).toInt(), height.toDp(this@IxmeRioBasePlayerActivity).toInt()
        )

        setPlayerViewLayoutParamsForLandscape(newLayoutParams)
        setPlayerViewPositionForLandscape(
            x.toDp(this@IxmeRioBasePlayerActivity),
            y.toDp(this@IxmeRioBasePlayerActivity)
        )
        landscapeLayoutParams = newLayoutParams
    }


    /**
     * "LANDSCAPE" extends the window into the short-edge cutout (P and later), goes fullscreen,
     * hides the bars and locks to sensor landscape. Any other value, including null, restores the
     * default cutout mode and the bars. It then picks sensor portrait when
     * isRotationScreenEnabled() is true and unspecified otherwise.
     */
    override fun setScreenOrientation(orientation: String?) {
        "setScreenOrientation - $orientation".debugIxmeRioLog()
        requestedOrientation = when (orientation) {
            "LANDSCAPE" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window?.attributes?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                hideSystemUI()
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window?.attributes?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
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
     * Locks to portrait and sends the ROTATION_0 safe area so the page lays out for upright
     * portrait.
     */
    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        sendSafeAreaOnRotationChanged(Surface.ROTATION_0)
        showSystemUI()
    }

    /**
     * Ignored in PiP and in portrait. Pinching is allowed only while the video is expanded. A
     * collapsed video, or a page that reports fit mode, letterboxes, and otherwise the video
     * zooms.
     */
    override fun setVideoExpanded(isExpanded: Boolean) {
        if (isPipMode) return
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) return

        webView.setCanPinchInOut(isExpanded)
        if (isExpanded.not() || webView.isResizeModeFit()) {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        sendSafeAreaOnRotationChanged(rotation)
    }

    /**
     * Sends the margins and the rotation in degrees. For example, ROTATION_270 (value 3) sends 270
     * with the notch height as the third margin. For 0 and 180, the status bar height is sent
     * unless the bar is visible and opaque or the video is landscape. A visible transparent bar on
     * a portrait video at ROTATION_0 therefore sends that height as the second margin.
     */
    override fun sendSafeAreaOnRotationChanged(rotation: Int) {
        val degree = rotation * 90
        when (rotation) {
            Surface.ROTATION_0 -> viewModel.setSafeAreaMargin(
                0, if (IxmeRioBasePlayer.isVisibleStatusBar() && IxmeRioBasePlayer.isTransparentStatusBar.not() || viewModel.isLandscapeVideo()) 0 else getStatusBarHeight(), 0, 0, degree
            )

            Surface.ROTATION_90 -> viewModel.setSafeAreaMargin(getNotchHeight(), 0, 0, 0, degree)
            Surface.ROTATION_180 -> viewModel.setSafeAreaMargin(
                0, 0, 0, if (IxmeRioBasePlayer.isVisibleStatusBar() && IxmeRioBasePlayer.isTransparentStatusBar.not() || viewModel.isLandscapeVideo()) 0 else getStatusBarHeight(), degree
            )

            Surface.ROTATION_270 -> viewModel.setSafeAreaMargin(0, 0, getNotchHeight(), 0, degree)
        }
    }

    /**
     * A null value counts as unmuted for the volume and the event, but it is stored as null, so
     * isVideoMuted goes back to its fallback.
     */
    private fun setVideoMuted(muted: Boolean?) {
        playerViewListener.setVolume(if (muted == true) 0f else 1f)
        IxmeRioBasePlayer.sendEvent(this@IxmeRioBasePlayerActivity, if (muted == true) "video_muted" else "video_unmuted", IxmeRioLog.Feature.ACTION)
        videoMuted = muted
    }

    override fun mute(isMuted: Boolean) {
        setVideoMuted(isMuted)
    }

    override fun gainAudio() {
        // Audio focus is not requested when audio mixes with other apps.
        if (IxmeRioBasePlayer.isMixWithOthers()) return else playerViewListener.gainAudio()
    }

    override fun isPlayerInit(): Boolean {
        return playerViewListener.isInitPlayer()
    }

    /**
     * The saved PiP flag lets a recreated activity keep the overlay hidden in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_IS_PIP_MODE, isPipMode)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate and sets the same saved value again.
        isPipMode = savedInstanceState.getBoolean(EXTRA_IS_PIP_MODE)
    }
}
