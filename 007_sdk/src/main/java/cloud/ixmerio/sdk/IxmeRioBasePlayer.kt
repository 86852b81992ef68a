/*
 * Keeps the state and host hooks of the second-generation player in one process-wide object. Host
 * calls that steer the running player (close, PIP on and off, command messages) post to the main
 * looper and set a static LiveData that the player activity observes, so they may be called from
 * any thread. Player events go the other way: navigation, coupons, custom actions, status and
 * errors are forwarded to the host handler and logged through IxmeRio.logInternal, or dropped with
 * a debug log when no handler is set, so setHandler must run before the player starts. A host
 * dialog fragment is kept here and shown, hidden or dismissed on the player's fragment manager.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import org.json.JSONObject

/**
 * Core of the second-generation player (IxmeRioPlayer, the WebRTC player and IxmeRioPlayerView):
 * the same player core as IxmeRio's companion under its newer name, with the line's own types
 * (IxmeRioPlayerHandler, IxmeRioPlayerMode, IxmeRioPlayerActionType, IxmeRioPlayerLifecycle).
 * Landing URL parameters and the player options are IxmeRio's and are shared with it; the host
 * handler, the player mode and status, the action types and the listeners of the running
 * IxmeRioBasePlayerActivity are kept here.
 */
internal object IxmeRioBasePlayer {
    private const val TAG = "IxmeRio"
    private const val ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set."

    /**
     * The JVM getter is renamed because the default getHandler() would clash with the explicit
     * getHandler() declared below.
     */
    @get:JvmName("handlerValue")
    internal var handler: IxmeRioPlayerHandler? = null

    /**
     * Both accessors are renamed because getStatus() and setStatus() are declared explicitly below
     * and would clash with the defaults.
     */
    @get:JvmName("statusValue")
    @set:JvmName("statusValue")
    internal var status = IxmeRioPlayerMode.None

    /**
     * Starts as not in PIP with no lifecycle, so observers get a value before the first status
     * change.
     */
    private val _playerStatusLiveData = MutableLiveData<IxmeRioPlayerStatus?>(IxmeRioPlayerStatus(false, null))
    val playerStatusLiveData: LiveData<IxmeRioPlayerStatus?> get() = _playerStatusLiveData

    /**
     * Written only through setSuccessCampaignJoin; outside code can only read it.
     */
    private var _isSuccessCampaignJoin = false
    val isSuccessCampaignJoin: Boolean get() = _isSuccessCampaignJoin

    /**
     * Both navigation action types start as PIP; this object only stores and returns them.
     */
    private var actionTypeOnHandleNavigation = IxmeRioPlayerActionType.PIP
    private var nextActionOnHandleNavigation = IxmeRioPlayerActionType.PIP

    /**
     * closeLiveData, setFullModeLiveData, setPIPModeLiveData and sendCommandMessageLiveData are
     * written here only inside main-looper posts.
     */
    internal val closeLiveData = IxmeRioStaticLiveData<Boolean>()
    internal val changeUserLiveData = IxmeRioStaticLiveData<IxmeRioPlayerChangeUser>()
    internal val setFullModeLiveData = IxmeRioStaticLiveData<Boolean>()
    internal val setPIPModeLiveData = IxmeRioStaticLiveData<Boolean>()
    internal val sendCommandMessageLiveData = IxmeRioStaticLiveData<IxmeRioPlayerSendCommandMessage>()

    internal var onAudioFocusListener: OnAudioFocusListener? = null
    /**
     * The running player registers the mute and share listeners; with none, mute, unmute and
     * showShareDialog have no effect on playback.
     */
    internal var onAudioMuteListener: OnAudioMuteListener? = null
    internal var onShareListener: OnShareListener? = null
    internal var onCustomDialogDismissListener: DialogInterface.OnDismissListener? = null
    private var customerDialogFragment: DialogFragment? = null

    // ---- shared with IxmeRio

    internal val queryParameters: MutableMap<String, String?> get() = IxmeRio.queryParameters
    /**
     * Reads and writes go straight to IxmeRio, so both player lines share one fragment manager.
     */
    internal var playerFragmentManager: FragmentManager?
        get() = IxmeRio.playerFragmentManager
        set(value) { IxmeRio.playerFragmentManager = value }
    /**
     * Set together with the transition options by setPreviewTransitionAnimation, and cleared with
     * them when that fails.
     */
    internal var transitionBitmap: Bitmap?
        get() = IxmeRio.transitionBitmap
        set(value) { IxmeRio.transitionBitmap = value }
    internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat?
        get() = IxmeRio.activityOptionsCompatForPreviewTransitionAnimation
        set(value) { IxmeRio.activityOptionsCompatForPreviewTransitionAnimation = value }
    /**
     * These getters read IxmeRio on each access, so a later change there shows here at once.
     */
    internal val progressColor: Int get() = IxmeRio.progressColor
    internal val animationImageDrawable: Int get() = IxmeRio.animationImageDrawable
    internal val systemBarColorData: IxmeRioPlayerSystemBarColorData get() = IxmeRio.systemBarColorData
    internal val resizeMode: IxmeRioResizeMode get() = IxmeRio.getResizeMode()
    internal val isTransparentStatusBar: Boolean get() = IxmeRio.isTransparentStatusBar()
    val appVersion: String? get() = IxmeRio.getAppVersion()
    val isShowingPreviewPopup: Boolean get() = IxmeRioBasePreview.isShowing()

    /**
     * Each setter and getter here stores or reads the option in IxmeRio, so a value set through
     * either object applies to both.
     */
    fun setAccessKey(accessKey: String) = IxmeRio.setAccessKey(accessKey)
    fun setCampaignKey(campaignKey: String) = IxmeRio.setCampaignKey(campaignKey)
    fun setShareScheme(shareSchemeUrl: String?) = IxmeRio.setShareScheme(shareSchemeUrl)
    fun getShareSchemeUrl(): String? = IxmeRio.shareSchemeUrl
    fun setEndpoint(endpoint: String?) = IxmeRio.setEndpoint(endpoint)
    fun setPIPRatio(pipRatio: IxmeRioPIPRatio) = IxmeRio.setPIPRatio(pipRatio)
    fun getPIPRatio(): IxmeRioPIPRatio = IxmeRio.getPIPRatio()
    fun setMuteWhenPlayStart(isMuted: Boolean) = IxmeRio.setMuteWhenPlayStart(isMuted)
    fun isMuteWhenPlayStart(): Boolean = IxmeRio.isMuteWhenPlayStart()
    fun setMixWithOthers(isMixAudio: Boolean) = IxmeRio.setMixWithOthers(isMixAudio)
    fun isMixWithOthers(): Boolean = IxmeRio.isMixWithOthers()
    fun setLoadingProgressColor(@ColorInt colorInt: Int) = IxmeRio.setLoadingProgressColor(colorInt)
    fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData) = IxmeRio.setSystemBarColor(data)
    fun setLoadingAnimation(@DrawableRes drawableRes: Int) = IxmeRio.setLoadingAnimation(drawableRes)
    fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean) = IxmeRio.setEnterPipModeOnBackPressed(isEnterPipMode)
    fun isEnterPipModeOnBackPressed(): Boolean = IxmeRio.isEnterPipModeOnBackPressed()
    fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean) = IxmeRio.setAutoCloseWhenAppDestroyed(isAutoClosed)
    fun isAutoCloseWhenAppDestroyed(): Boolean = IxmeRio.isAutoCloseWhenAppDestroyed()
    fun setUsingLocalLanding(isUsed: Boolean) = IxmeRio.setUsingLocalLanding(isUsed)
    fun setPlayerScreenCaptureEnabled(isEnabled: Boolean) = IxmeRio.setPlayerScreenCaptureEnabled(isEnabled)
    fun isPlayerScreenCaptureEnabled(): Boolean = IxmeRio.isPlayerScreenCaptureEnabled()
    fun setResizeMode(resizeMode: IxmeRioResizeMode) = IxmeRio.setResizeMode(resizeMode)
    fun setVisibleStatusBar(isVisible: Boolean) = IxmeRio.setVisibleStatusBar(isVisible)
    fun isVisibleStatusBar(): Boolean = IxmeRio.isVisibleStatusBar()
    fun setEnabledPictureInPictureMode(isEnabled: Boolean) = IxmeRio.setEnabledPictureInPictureMode(isEnabled)
    fun isEnabledPictureInPictureMode(): Boolean = IxmeRio.isEnabledPictureInPictureMode()
    fun setChatViewTypeface(typeface: Typeface?) = IxmeRio.setChatViewTypeface(typeface)
    fun setAppVersion(appVersion: String) = IxmeRio.setAppVersion(appVersion)
    fun getSDKVersion(): String = IxmeRio.getSDKVersion()
    fun addParameter(key: String, value: String?) = IxmeRio.addParameter(key, value)
    fun removeParameter(key: String) = IxmeRio.removeParameter(key)
    internal fun buildIxmeRioUri(): Uri = IxmeRio.buildIxmeRioUri()
    internal fun makeLandingUrl(accessKey: String, campaignKey: String, referrer: String?): String =
        IxmeRio.makeLandingUrl(accessKey, campaignKey, referrer)
    internal fun setFromForAnalytics(from: IxmeRioAnalytics.From) = IxmeRio.setFromForAnalytics(from)
    internal fun registerActivityListener() = IxmeRio.registerActivityListener()
    internal fun unregisterActivityListener() = IxmeRio.unregisterActivityListener()
    internal fun release() = IxmeRio.release()
    internal fun logInternal(type: String, message: String) = IxmeRio.logInternal(type, message)

    // ---- the line's own

    fun getHandler(): IxmeRioPlayerHandler? = handler

    /**
     * Replaces any earlier handler; every forwarding method below reads this field at call time.
     */
    fun setHandler(handler: IxmeRioPlayerHandler) {
        this.handler = handler
    }

    fun getStatus(): IxmeRioPlayerMode = status

    internal fun hidePreview() = IxmeRioPlayerPreview.hidePopup()

    /**
     * Only stores the mode; nothing is notified.
     */
    fun setStatus(status: IxmeRioPlayerMode) {
        this.status = status
    }

    internal fun setSuccessCampaignJoin(isSuccess: Boolean) {
        _isSuccessCampaignJoin = isSuccess
    }

    fun setActionTypeOnHandleNavigation(type: IxmeRioPlayerActionType) {
        actionTypeOnHandleNavigation = type
    }

    fun getActionTypeOnHandleNavigation(): IxmeRioPlayerActionType = actionTypeOnHandleNavigation

    fun setNextActionOnHandleNavigation(type: IxmeRioPlayerActionType) {
        nextActionOnHandleNavigation = type
    }

    fun getNextActionOnHandleNavigation(): IxmeRioPlayerActionType = nextActionOnHandleNavigation

    /**
     * Passing null clears the listener.
     */
    fun setSoundFocusHandling(listener: OnAudioFocusListener?) {
        onAudioFocusListener = listener
    }

    fun getOnAudioFocusListener(): OnAudioFocusListener? = onAudioFocusListener

    fun mute() {
        onAudioMuteListener?.onMute()
    }

    fun unmute() {
        onAudioMuteListener?.onUnmute()
    }

    fun showShareDialog(intent: Intent) {
        // onShare returns Unit, so the elvis branch runs only when no share listener is set.
        onShareListener?.onShare(intent) ?: Log.e(TAG, "No player to share from.")
    }

    fun showShareDialog(url: String) {
        onShareListener?.onShare(url) ?: Log.e(TAG, "No player to share from.")
    }

    /** Closes the running player (it observes closeLiveData). */
    fun close() {
        // A new main-looper Handler per call; the value is set on the main thread whatever thread
        // calls close().
        Handler(Looper.getMainLooper()).post { closeLiveData.value = true }
    }

    fun startPictureInPicture() {
        Handler(Looper.getMainLooper()).post { setPIPModeLiveData.value = true }
    }

    fun stopPictureInPicture() {
        Handler(Looper.getMainLooper()).post { setFullModeLiveData.value = true }
    }

    fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
        Handler(Looper.getMainLooper()).post {
            // The payload map is passed along as given, not copied here.
            sendCommandMessageLiveData.value = IxmeRioPlayerSendCommandMessage(command, payload)
        }
    }

    /**
     * The dialog is shown over the running player; it is kept so that showDialogFragment() can
     * show it again after hideDialogFragment().
     */
    fun showDialogFragment(dialogFragment: DialogFragment?) {
        // A null argument clears the kept dialog, and the following show call then returns at
        // once.
        customerDialogFragment = dialogFragment
        showDialogFragment()
    }

    fun showDialogFragment() {
        // Returns silently while the player has no fragment manager or no dialog is kept.
        val manager = playerFragmentManager ?: return
        val dialog = customerDialogFragment ?: return
        // An added dialog is shown again by transaction, since show() would add it a second time;
        // commitAllowingStateLoss avoids an exception after the activity saved its state.
        if (dialog.isAdded) manager.beginTransaction().show(dialog).commitAllowingStateLoss()
        else dialog.show(manager, dialog.javaClass.name)
    }

    fun hideDialogFragment() {
        val dialog = customerDialogFragment ?: return
        // Only an added dialog is hidden, and nothing happens without a fragment manager.
        if (dialog.isAdded) playerFragmentManager?.beginTransaction()?.hide(dialog)?.commitAllowingStateLoss()
    }

    fun closeDialogFragment() {
        // The reference is cleared even when the dialog was never added, so a later
        // showDialogFragment() does nothing.
        customerDialogFragment?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        customerDialogFragment = null
    }

    /**
     * The shared-element transition from a preview (the IxmeRioPlayerPreview itself or a parent
     * holding R.id.preview) into the player that play() starts next.
     */
    fun setPreviewTransitionAnimation(activity: Activity, view: View?) {
        // An earlier transition that has not been cleared yet is kept rather than replaced.
        if (activityOptionsCompatForPreviewTransitionAnimation != null) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Accepts the preview itself, else a child with id preview; any other view ends the call.
        val preview = (view as? IxmeRioPlayerPreview) ?: view?.findViewById<View>(R.id.preview) as? IxmeRioPlayerPreview ?: return
        val transitionView = preview.transitionView
        // A landscape-shaped view, e.g. 400 x 300, or a tablet gets no shared-element transition.
        if (transitionView.width > transitionView.height || activity.isTablet()) return
        // If either step throws, both fields are cleared together, so a bitmap never stays without
        // its options or the reverse.
        runCatching {
            activityOptionsCompatForPreviewTransitionAnimation =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, transitionView.transitionName)
            transitionBitmap = preview.getCurrentBitmap()
        }.onFailure {
            activityOptionsCompatForPreviewTransitionAnimation = null
            transitionBitmap = null
        }
    }

    /** True while a task of the app has a second-generation player activity on top. */
    fun isRunningPlayer(context: Context?): Boolean {
        // A null context or no activity service gives false.
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return runCatching {
            // appTasks lists only this app's tasks; a top class that cannot be loaded counts as
            // false, and subclasses of the player activity count as true.
            activityManager.appTasks.any { task ->
                val top = task.taskInfo?.topActivity?.className ?: return@any false
                runCatching { IxmeRioBasePlayerActivity::class.java.isAssignableFrom(Class.forName(top)) }.getOrDefault(false)
            }
        }.getOrDefault(false)
    }

    internal fun navigation(context: Context, url: String) {
        // run returns the log call's Unit, so the debug line is written only when no handler is
        // set; the handler is called before the log.
        handler?.run {
            handleNavigation(context, url)
            logInternal("IxmeRioLogType.CALLBACK", "handleNavigation >> url=$url")
        } ?: Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
    }

    internal fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioPlayerHandlerCallback) {
        handler?.run {
            handleDownloadCoupon(context, couponId, callback)
            logInternal("IxmeRioLogType.CALLBACK", "handleDownloadCoupon >> couponId=$couponId")
        } ?: Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
    }

    internal fun customAction(context: Context, id: String, type: String, payload: JSONObject, callback: IxmeRioPlayerHandlerCallback) {
        handler?.run {
            handleCustomAction(context, id, type, payload, callback)
            logInternal("IxmeRioLogType.CALLBACK", "handleCustomAction >> id=$id, type=$type, payload=$payload")
        } ?: Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
    }

    /** The status LiveData is updated only while a handler is set; main thread only. */
    internal fun changedPlayerStatus(isPictureInPictureMode: Boolean, playerLifecycle: IxmeRioPlayerLifecycle) {
        handler?.run {
            // The LiveData is set before the handler hears of the change; valueOf needs each
            // IxmeRioPlayerLifecycle name to exist in IxmeRio.PlayerLifecycle, or it throws
            // IllegalArgumentException.
            _playerStatusLiveData.value = IxmeRioPlayerStatus(isPictureInPictureMode, IxmeRio.PlayerLifecycle.valueOf(playerLifecycle.name))
            onChangedPlayerStatus(isPictureInPictureMode, playerLifecycle)
            logInternal("IxmeRioLogType.CALLBACK", "onChangedPlayerStatus >> isPipMode=$isPictureInPictureMode, playerLifecycle=${playerLifecycle.name}")
        } ?: Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
    }

    fun onError(context: Context, error: IxmeRioCommonError) {
        handler?.run {
            // Inside run the handler is the innermost receiver, so this call goes to the handler's
            // onError first.
            onError(context, error)
            logInternal("IxmeRioLogType.CALLBACK", "onError >> $error")
        } ?: Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
    }

    fun sendEvent(context: Context, name: String, feature: IxmeRioLog.Feature, parameter: Map<String, Any?>? = null) {
        // The campaign key is the landing parameter "ck", or null when that parameter is absent.
        sendEvent(context, name, feature, queryParameters["ck"], parameter)
    }

    /** The event reaches the handler as an "EVENT_LOG" command, through log and through onEvent. */
    fun sendEvent(context: Context, name: String, feature: IxmeRioLog.Feature, campaignKey: String?, parameter: Map<String, Any?>? = null) {
        // The data is built even without a handler; each of the three calls is then skipped, with
        // no log line, unlike the other forwarding methods.
        val data = IxmeRioLog.Data(name, feature.text, campaignKey, parameter)
        handler?.onReceivedCommand(context, "EVENT_LOG", data.toJSONObject())
        handler?.log(data)
        handler?.onEvent(context, data)
    }
}
