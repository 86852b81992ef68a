/*
 * Holds the SDK's process-wide state and turns it into the player launch URL. Setters store
 * options and identifiers in companion fields or in the shared queryParameters map.
 * buildIxmeRioUri merges that map with values from IxmeRioCommon into the landing URI, which each
 * launch passes to IxmeRioPlayerActivity. Commands such as close, PiP switching and command
 * messages are posted to the main looper as LiveData values for the running player. Player
 * callbacks go back out through the IxmeRioHandler. Most commands need IxmeRioCommon's context to
 * be set first; without it they log and return.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

/**
 * The class body has only nested types; all state and behaviour sit in the companion object
 * INSTANCE, so every caller shares one configuration.
 */
@Keep
class IxmeRio {

    /**
     * Written only through setStatus. play, fullSize and the deprecated play overload check PIP
     * and InAppPIP to choose between refreshing a running player and launching a new one.
     */
    @Keep
    enum class Status{
        None, PIP, Full, InAppPIP
    }

    @Keep
    enum class PlayerLifecycle {
        /**
         * Passed with the PiP flag to changedPlayerStatus, which publishes the pair to the status
         * LiveData and to the handler.
         */
        CREATED, CLOSING, DESTROYED
    }

    @Keep
    enum class CouponPopupResultAlertType {
        ALERT, TOAST
    }

    @Keep
    enum class CouponPopupStatus {
        SHOW, HIDE, KEEP
    }

    @Keep
    enum class ActionType {
        PIP, KEEP, CLOSE
    }

    @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
    @Keep
    enum class UiMessageType {
        NOT_SUPPORT_PIP
    }

    /**
     * Read side of the companion: option getters, player state and an intent builder that does not
     * start the player.
     */
    @Keep
    interface Output{
        fun getStatus(): Status
        fun getPlayerFragmentManager(): FragmentManager?
        fun getPlayerStatusLiveData(): LiveData<IxmeRioPlayerStatus>
        fun isSuccessCampaignJoin(): Boolean
        fun getPIPRatio(): IxmeRioPIPRatio
        fun getActionTypeOnHandleNavigation(): ActionType
        fun getNextActionOnHandleNavigation(): ActionType

        fun isRunningPlayer(context: Context?): Boolean


        @Deprecated("Not used.")
        fun isKeepAspectOnTabletPortrait(): Boolean
        fun isMuteWhenPlayStart(): Boolean
        fun isMixWithOthers(): Boolean
        fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean
        fun isMuteVideoOnHeadphoneUnplugged(): Boolean
        fun isAutoResumeVideoOnCallEnded(): Boolean
        fun isEnterPipModeOnBackPressed(): Boolean
        fun isAutoCloseWhenAppDestroyed(): Boolean

        fun isPlayerScreenCaptureEnabled(): Boolean
        fun isVisibleStatusBar(): Boolean
        fun isEnabledPictureInPictureMode(): Boolean

        fun getAuthToken(): String?
        fun getAppVersion(): String?
        fun getSDKVersion(): String

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        fun getUiMessage(type: UiMessageType): String?

        fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent

        fun isShowingPreviewPopup() : Boolean
    }

    /**
     * Write side of the companion: options, identifiers and commands. Commands that reach the
     * player need IxmeRioCommon's context to be set first.
     */
    @Keep
    interface Input{
        @Deprecated("Not used.")
        fun init(app: Application)

        @Deprecated("Use `IxmeRio.setAccessKey(accessKey: String)` instead.", ReplaceWith("IxmeRio.setAccessKey(accessKey: String)"))
        fun configure(accessKey: String)

        fun setAccessKey(accessKey: String)
        fun setCampaignKey(campaignKey: String)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(campaignKey: String)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean)

        fun play(context: Context, data: IxmeRioPlayerData)

        fun close()

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead. IxmeRioPlayerData `keepWindowStateOnPlayExecuted` argument")
        fun fullSize()

        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        fun showPreviewPopup(activity: Activity, accessKey: String, campaignKey: String, canTransition: Boolean = true, canVibrated: Boolean = true, useCloseButton: Boolean = false, position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT)
        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        fun showPreviewPopup(data: IxmeRioPreviewData)
        fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)
        fun hidePreviewPopup()

        fun startPictureInPicture()
        fun stopPictureInPicture()

        @Deprecated("Use `IxmeRio.setUser(user: IxmeRioCommonUser?)` instead.")
        fun setUser(user: IxmeRioUser)
        fun setUser(user: IxmeRioCommonUser?)
        fun setAuthToken(authToken: String)
        fun resetUser()

        @Deprecated("Use `IxmeRio.setUtmSource(utmSource: String?)` instead.")
        fun setAdId(adId: String?)

        fun setUtmSource(utmSource:String?)
        fun setUtmMedium(utmMedium:String?)
        fun setUtmCampaign(utmCampaign:String?)
        fun setUtmContent(utmContent:String?)

        fun setShareScheme(shareSchemeUrl:String?)
        fun setEndpoint(endpoint: String?)
        fun setPIPRatio(pipRatio: IxmeRioPIPRatio)
        fun setActionTypeOnHandleNavigation(type: ActionType)
        fun setNextActionOnHandleNavigation(type: ActionType)

        @Deprecated("Not used.")
        fun setKeepAspectOnTabletPortrait(isKeep: Boolean)
        fun setMuteWhenPlayStart(isMuted: Boolean)
        fun setMixWithOthers(isMixAudio: Boolean)
        fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMute: Boolean)

        fun setAutoResumeVideoOnCallEnded(isAutoResume: Boolean)

        @Deprecated("Use `IxmeRio.setLoadingAnimation(@DrawableRes drawableRes: Int)` instead.")
        fun setLoadingProgressColor(hexColor: String?)
        fun setLoadingProgressColor(@ColorInt colorInt: Int)
        fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData)
        fun setLoadingAnimation(@DrawableRes drawableRes: Int)

        fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean)
        fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean)
        fun setUsingLocalLanding(isUsed: Boolean)
        fun setPlayerScreenCaptureEnabled(isEnabled: Boolean)
        fun setResizeMode(resizeMode: IxmeRioResizeMode)

        @Deprecated("Use `IxmeRio.setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply { statusBarColor = Color.TRANSPARENT })` instead.")
        fun setStatusBarTransparent(isEnabled: Boolean)
        fun setVisibleStatusBar(isVisible: Boolean)
        fun setEnabledPictureInPictureMode(isEnabled: Boolean)
        fun setSoundFocusHandling(listener: OnAudioFocusListener?)

        fun mute()
        fun unmute()
        fun showShareDialog(intent: Intent)
        fun showShareDialog(url: String)

        fun setChatViewTypeface(typeface: Typeface?)

        @Deprecated("Use `IxmeRioCommon.setTextTypeface(typeface: Typeface?)` instead.", ReplaceWith("IxmeRioCommon.setTextTypeface(typeface: Typeface?)"))
        fun setChatViewTypeface(inputBoxTypeface: Typeface?, sendButtonTypeface: Typeface?)

        fun setAppVersion(appVersion: String)

        fun setPreviewTransitionAnimation(activity: Activity, view: View?)

        @Deprecated("Use `IxmeRioCommon.sendCommandMessage(command: String?, payload: Map<String, Any?>)` instead.")
        fun sendCommandMessage(command: String?, payload: String?)
        fun sendCommandMessage(command: String?, payload: Map<String, Any?>)

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        fun setUiMessage(type: UiMessageType, message: String)

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        fun setUiMessage(type: UiMessageType, @StringRes res: Int)

        fun addParameter(key: String, value: String?)
        fun removeParameter(key: String)
        fun showDialogFragment(dialogFragment: DialogFragment?)
        fun showDialogFragment()
        fun hideDialogFragment()
        fun closeDialogFragment()
        fun setHandler(handler: IxmeRioHandler)
        fun sendEvent(context: Context, name: String, feature: IxmeRioLog.Feature, parameter : Map<String, Any?>? = null)
        fun sendEvent(context: Context, name: String, feature: IxmeRioLog.Feature, campaignKey: String?, parameter : Map<String, Any?>? = null)
    }

    companion object INSTANCE : Output, Input {

    /**
     * Set only by setStatus. play reads it to decide whether a running player in PIP or InAppPIP
     * can be refreshed in place.
     */
    private var status: Status = Status.None
    /**
     * Starts as (false, null), and release sets it back to that value. changedPlayerStatus
     * replaces it on every lifecycle change.
     */
    private val _playerStatusLiveData = MutableLiveData<IxmeRioPlayerStatus>(
        IxmeRioPlayerStatus(
            false,
            null
        )
    )

    /**
     * Every entry with a non-null value becomes a query parameter of the launch URI. A key whose
     * value is null stays in the map but is skipped when the URI is built.
     */
    internal var queryParameters : MutableMap<String, String?> = mutableMapOf()
    /**
     * Set from outside through setSuccessCampaignJoin. Both play paths need it true before they
     * consider reusing a running player.
     */
    private var isSuccessCampaignJoin: Boolean = false
    /**
     * Set from outside and cleared by release. showDialogFragment does nothing while it is null or
     * destroyed.
     */
    internal var playerFragmentManager : FragmentManager? = null
    /**
     * At most one custom dialog is tracked. showDialogFragment closes the previous one before it
     * stores the new one.
     */
    private var customerDialogFragment : DialogFragment? = null
    private var activityLifecycleCallbacks : Application.ActivityLifecycleCallbacks? = null

    /**
     * Signals for the running player. Every write below is posted to the main looper, because
     * LiveData values must be set on the main thread.
     */
    internal val closeLiveData = IxmeRioStaticLiveData<Boolean>()
    internal val sendCommandMessageLiveData = IxmeRioStaticLiveData<IxmeRioPlayerSendCommandMessage>()
    internal val setPIPModeLiveData = IxmeRioStaticLiveData<Boolean>()
    internal val setFullModeLiveData = IxmeRioStaticLiveData<Boolean>()
    internal val changeUserLiveData = IxmeRioStaticLiveData<IxmeRioPlayerChangeUser>()

    private var endpoint : String? = null
    /**
     * Default PiP ratio. resetOptions restores this same value.
     */
    private var pipRatio : IxmeRioPIPRatio = IxmeRioPIPRatio.RATIO_9X16
    private var actionTypeOnHandleNavigation : ActionType = ActionType.PIP

    private var isKeepAspectOnTabletPortrait : Boolean = true
    private var isMuteWhenPlayStart : Boolean = false
    private var isMixAudio : Boolean = true
    private var isKeepPlayVideoOnHeadphoneUnplugged : Boolean = false
    private var isMuteVideoOnHeadphoneUnplugged : Boolean = false
    private var isAutoResumeVideoOnCallEnded : Boolean = true
    /**
     * progressColor and animationImageDrawable exclude each other: each setter resets the other
     * field to 0, so the last call wins.
     */
    internal var progressColor: Int = 0
    internal var animationImageDrawable: Int = 0
    /**
     * Replaced as a whole by setSystemBarColor and setStatusBarTransparent. The transparency
     * getters below compare its colours with 0.
     */
    internal var systemBarColorData: IxmeRioPlayerSystemBarColorData = IxmeRioPlayerSystemBarColorData()
    private var isEnterPipModeOnBackPressed : Boolean = false
    internal var isAutoCloseWhenAppDestroyed : Boolean = true
    private var usingLocalLanding : Boolean = true
    /**
     * Default depends on the build flavor: enabled unless FLAVOR equals the one compared here.
     * setPlayerScreenCaptureEnabled overrides it.
     */
    private var isPlayerScreenCaptureEnabled : Boolean = BuildConfig.FLAVOR != "partner"
    internal var resizeMode: IxmeRioResizeMode = IxmeRioResizeMode.CENTER_CROP
    private var isVisibleStatusBar: Boolean = false
    private var isEnabledPictureInPictureMode: Boolean = true
    /**
     * Only setSoundFocusHandling writes it from outside, and that call also turns audio mixing
     * off.
     */
    internal var onAudioFocusListener: OnAudioFocusListener? = null
        private set
    private var onAudioMuteListener: OnAudioMuteListener? = null
    private var onShareListener: OnShareListener? = null


    private var onCustomDialogDismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Filled by the deprecated setUiMessage overloads and returned by getUiMessage for
     * NOT_SUPPORT_PIP only.
     */
    private var notSupportPipMessage: String? = null
    private var _shareSchemeUrl : String? = null
    // Scene transition from the preview popup into the player
    internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? = null

    /**
     * Frame taken from the preview by setPreviewTransitionAnimation. It stays here until other
     * code clears it.
     */
    internal var transitionBitmap: Bitmap? = null

    /**
     * Key in queryParameters. buildIxmeRioUri fills it from the package's versionName only when it
     * is missing or empty, so setAppVersion takes precedence.
     */
    private const val APP_VERSION = "appVersion"
    private const val ERROR_NOT_INITIALIZED = "IxmeRio is not initialized."
    const val ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set."

    /**
     * Null until setHandler is called. startLivePlayerActivity installs an empty IxmeRioHandler if
     * none is set, so callbacks after a launch always have a receiver.
     */
    internal var handler : IxmeRioHandler? = null
    const val TAG = "IxmeRio"
    /**
     * Null means IxmeRioCommon has not been initialized. Most commands check this and return
     * early.
     */
    private fun getContext(): Context? = IxmeRioCommon.atomicContext.get()

    /**
     * Rebuilds the whole URI and posts it as a change-user event. A running player gets the
     * current parameters without a new activity being started.
     */
    private fun refreshUserData(){
        Handler(Looper.getMainLooper()).post {
            changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
        }
    }

    /**
     * Copies only the top-level keys. Nested objects and arrays stay as JSONObject or JSONArray
     * values. Returns null only when the input is null.
     */
    private fun toMap(json: JSONObject?): Map<String, Any>? {
        if (json == null) {
            return null
        }
        val map = HashMap<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            map[key] = value
        }
        return map
    }

    /**
     * Writes the campaign key and the session id into the map before launching, so the URI built
     * by the launch carries both.
     */
    private fun launchPlayer(
        campaignKey: String?,
        sessionId : String,
        context : Context?
    ){
        queryParameters["ck"] = campaignKey
        queryParameters["eSlSid"] = sessionId
        startLivePlayerActivity(context, sessionId)
    }
    /**
     * Builds the URI at call time, so the intent reflects the map at that moment and consumes the
     * one-shot parameters.
     */
    private fun videoViewIntent(context: Context, ixmerioSessionId: String): Intent = IxmeRioPlayerActivity.intent(context, buildIxmeRioUri().toString(), ixmerioSessionId)

    /**
     * Returns silently when IxmeRioCommon has no context. The context argument may be null, in
     * which case no activity is started, but the default handler is still installed.
     */
    private fun startLivePlayerActivity(context: Context?, ixmerioSessionId: String) {
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }

        if(handler == null){
            handler = object : IxmeRioHandler {}
        }

        // Transition options are used for one launch only and then cleared, so a later launch
        // without a new preview transition opens normally.
        if (activityOptionsCompatForPreviewTransitionAnimation == null) {
            context?.startActivity(videoViewIntent(context, ixmerioSessionId))
        } else {
            context?.startActivity(
                videoViewIntent(context, ixmerioSessionId),
                activityOptionsCompatForPreviewTransitionAnimation?.toBundle()
            )
            activityOptionsCompatForPreviewTransitionAnimation = null
        }
    }


    /**
     * True only on API 23 and later, when the top activity of some task in this app has the given
     * class name. Older versions, a missing ActivityManager and any exception all give false.
     */
    private fun isRunningActivity(
        context: Context,
        activityName: String
    ): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (task in manager.appTasks) {
                    if (task.taskInfo != null && task.taskInfo.topActivity?.className == activityName) {
                        return true
                    }
                }
                return false
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }


    /**
     * True when the app has at least one activity outside the player. Example: tasks holding
     * [player] and [3 activities] give 0 + 3 = 3, so the result is true. Below API 23 the count
     * stays 0 and the result is false.
     */
    internal fun isAlive(context: Context?): Boolean {
        try {
            val tasks = (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.appTasks ?: return false
            var numActivities = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (task in tasks) {
                    if(task.taskInfo == null) continue
                    // A task whose only activity is the player is not counted, so the player alone
                    // does not keep the app alive.
                    if(task.taskInfo?.numActivities == 1 && task.taskInfo?.topActivity != null && task.taskInfo?.topActivity?.className == IxmeRioPlayerActivity::class.java.name) continue
                    numActivities += task.taskInfo.numActivities
                }
            }
            return numActivities > 0
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Merges stored parameters with live values from IxmeRioCommon. Those values overwrite any
     * keys of the same name set through the setters. The built URI also removes the one-shot keys
     * _from and referrer.
     */
    private fun buildIxmeRioUri(): Uri {
        // An empty endpoint counts as unset and falls back to the built-in landing page.
        val uri = endpoint?.takeUnless { it.isEmpty() } ?: "https://www.landing.example/v1/sdk.html"

        IxmeRioCommon.getAccessKey()?.apply {
            queryParameters["ak"] = this
        }

        // With a user, each non-null field is written as its string form. Without one, every user
        // key is removed, so a previous user's fields do not carry over into the URI.
        IxmeRioCommon.getUser()?.apply {
            queryParameters.putAll(this.toMap().filterValues { it != null }.mapValues { it.value.toString() })
        } ?: run{
            IxmeRioCommonUser.toKey().forEach { key ->
                queryParameters.remove(key)
            }
        }

        // Always writes tk. When there is no JWT the value is an empty string, which is non-null
        // and is therefore still appended.
        queryParameters["tk"] = if(IxmeRioCommon.getAuth()?.userJWT.isNullOrEmpty()) "" else IxmeRioCommon.getAuth()?.userJWT ?: ""

        // The same advertising identifier is sent under two keys.
        IxmeRioCommon.getAdIdentifier()?.apply {
            queryParameters["adIdentifier"] = this
            queryParameters["gaId"] = this
        }

        IxmeRioCommon.getAnonId()?.apply {
            queryParameters["anonId"] = this
        }

        IxmeRioCommon.getCeId()?.apply {
            queryParameters["ceId"] = this
        }

        IxmeRioCommon.getUtmSource()?.apply {
            queryParameters["utm_source"] = this
        }

        IxmeRioCommon.getUtmMedium()?.apply {
            queryParameters["utm_medium"] = this
        }

        IxmeRioCommon.getUtmCampaign()?.apply {
            queryParameters["utm_campaign"] = this
        }

        IxmeRioCommon.getUtmContent()?.apply {
            queryParameters["utm_content"] = this
        }

        // Looks up versionName only when no app version is stored. A lookup failure is logged and
        // the key stays unset. A null versionName is skipped at append time.
        if(queryParameters[APP_VERSION].isNullOrEmpty()) {
            try {
                if(getContext() == null){
                    Log.d(TAG, ERROR_NOT_INITIALIZED)
                }else{
                    getContext()?.packageName?.let {
                        getContext()?.packageManager?.apply {
                            val packageInfo = this.getPackageInfo(it, 0)
                            queryParameters[APP_VERSION] = packageInfo.versionName
                        }
                    }
                }
            }catch (e:Exception){
                errorIxmeRioLog(e)
            }
        }

        // Defaults the source to SDK_DIRECT, which setFromForAnalytics writes as "sdk_direct",
        // unless a caller set _from before this build.
        if (!queryParameters.containsKey("_from")) {
            setFromForAnalytics(IxmeRioAnalytics.From.SDK_DIRECT)
        }

        // Entries whose value is null are not appended. The version literal is appended after the
        // map entries.
        Uri.parse(uri).buildUpon().also{ buildUri ->
            queryParameters.forEach {
                it.value?.let { value -> buildUri.appendQueryParameter(it.key, value) }
            }
            buildUri.appendQueryParameter("version", "1.7.1.1")
            // Runs after the parameters are appended, so _from and referrer reach exactly one URI
            // and must be set again for the next launch.
            volatilizeParameters()
        }.let {
            return it.build()
        }
    }

    /**
     * Removes the parameters that apply to a single launch only.
     */
    private fun volatilizeParameters() {
        queryParameters.remove("_from")
        queryParameters.remove("referrer")
    }

    /**
     * Stores both keys permanently in the map before building, so later builds keep this access
     * key and campaign key.
     */
    private fun makeLandingUrl(accessKey: String, campaignKey: String): String {
        queryParameters["ak"] = accessKey
        queryParameters["ck"] = campaignKey

        return buildIxmeRioUri().toString()
    }

    /**
     * The campaign key last stored by play, setCampaignKey or makeLandingUrl, or null.
     */
    private fun getCampaignKey(): String? = queryParameters["ck"]

    internal fun setStatus(status: Status) {
        this.status = status
    }

    internal fun setSuccessCampaignJoin(isSuccess: Boolean) {
        isSuccessCampaignJoin = isSuccess
    }

    @JvmStatic
    override fun getStatus(): Status = status
    @JvmStatic
    override fun getPlayerStatusLiveData(): LiveData<IxmeRioPlayerStatus> = _playerStatusLiveData
    @JvmStatic
    override fun isSuccessCampaignJoin(): Boolean = isSuccessCampaignJoin
    @JvmStatic
    override fun getPlayerFragmentManager(): FragmentManager? = playerFragmentManager

    @JvmStatic
    override fun setEndpoint(endpoint: String?) {
        this.endpoint = endpoint
    }
    @JvmStatic
    override fun setPIPRatio(pipRatio: IxmeRioPIPRatio) {
        this.pipRatio = pipRatio
    }
    @JvmStatic
    override fun getPIPRatio(): IxmeRioPIPRatio = pipRatio
    @JvmStatic
    override fun setActionTypeOnHandleNavigation(type: ActionType) {
        this.actionTypeOnHandleNavigation = type
    }
    @JvmStatic
    override fun getActionTypeOnHandleNavigation(): ActionType = actionTypeOnHandleNavigation

    @JvmStatic
    override fun setKeepAspectOnTabletPortrait(isKeep: Boolean) {
        this.isKeepAspectOnTabletPortrait = isKeep
    }
    @JvmStatic
    override fun isKeepAspectOnTabletPortrait(): Boolean = isKeepAspectOnTabletPortrait
    @JvmStatic
    override fun setMuteWhenPlayStart(isMuted: Boolean) {
        this.isMuteWhenPlayStart = isMuted
    }
    @JvmStatic
    override fun isMuteWhenPlayStart(): Boolean = isMuteWhenPlayStart
    @JvmStatic
    override fun setMixWithOthers(isMixAudio: Boolean) {
        this.isMixAudio = isMixAudio
    }
    @JvmStatic
    override fun isMixWithOthers(): Boolean = isMixAudio
    @JvmStatic
    override fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMute: Boolean) {
        this.isKeepPlayVideoOnHeadphoneUnplugged = isKeep
        this.isMuteVideoOnHeadphoneUnplugged = isMute
    }
    @JvmStatic
    override fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean = isKeepPlayVideoOnHeadphoneUnplugged
    @JvmStatic
    override fun isMuteVideoOnHeadphoneUnplugged(): Boolean = isMuteVideoOnHeadphoneUnplugged
    @JvmStatic
    override fun setAutoResumeVideoOnCallEnded(isAutoResume: Boolean) {
        this.isAutoResumeVideoOnCallEnded = isAutoResume
    }
    @JvmStatic
    override fun isAutoResumeVideoOnCallEnded(): Boolean = isAutoResumeVideoOnCallEnded


    /**
     * A null, empty or unparsable string is ignored and leaves the current setting unchanged. A
     * valid one takes the int path.
     */
    @Deprecated("Use `IxmeRio.setLoadingProgressColor(@ColorInt colorInt: Int)` instead.")
    @JvmStatic
    override fun setLoadingProgressColor(hexColor: String?) {
        if(hexColor.isNullOrEmpty()) return
        try {
            setLoadingProgressColor(Color.parseColor(hexColor))
        }catch (e: Exception){}
    }

    /**
     * Resets the loading animation to 0, so the colour and the drawable are never both active.
     */
    @JvmStatic
    override fun setLoadingProgressColor(@ColorInt colorInt: Int) {
        this.progressColor = colorInt
        this.animationImageDrawable = 0
    }

    @JvmStatic
    override fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData) {
        this.systemBarColorData = data
    }

    /**
     * Resets the progress colour to 0; the most recent of the two setters decides.
     */
    @JvmStatic
    override fun setLoadingAnimation(@DrawableRes drawableRes: Int) {
        this.animationImageDrawable = drawableRes
        this.progressColor = 0
    }


    @JvmStatic
    override fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean) {
        this.isEnterPipModeOnBackPressed = isEnterPipMode
    }
    @JvmStatic
    override fun isEnterPipModeOnBackPressed(): Boolean = isEnterPipModeOnBackPressed
    @JvmStatic
    override fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean) {
        this.isAutoCloseWhenAppDestroyed = isAutoClosed
    }
    @JvmStatic
    override fun isAutoCloseWhenAppDestroyed(): Boolean = isAutoCloseWhenAppDestroyed
    @JvmStatic
    override fun setUsingLocalLanding(isUsed: Boolean) {
        this.usingLocalLanding = isUsed
    }

    @JvmStatic
    override fun setPlayerScreenCaptureEnabled(isEnabled: Boolean) {
        this.isPlayerScreenCaptureEnabled = isEnabled
    }
    @JvmStatic
    override fun setResizeMode(resizeMode: IxmeRioResizeMode) {
        this.resizeMode = resizeMode
    }
    @JvmStatic
    override fun isPlayerScreenCaptureEnabled(): Boolean = isPlayerScreenCaptureEnabled

    /**
     * Color.TRANSPARENT is 0, so this is true after setStatusBarTransparent(true) or a colour data
     * whose statusBarColor is 0.
     */
    internal val isTransparentStatusBar: Boolean
        get() = systemBarColorData.statusBarColor == 0

    @Deprecated(
        "Use `IxmeRio.setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply { statusBarColor = Color.TRANSPARENT })` instead.",
        ReplaceWith("IxmeRio.setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply { statusBarColor = Color.TRANSPARENT })")
    )
    /**
     * false does nothing and does not undo an earlier call. true replaces the whole colour data
     * with a fresh object, so every other field goes back to that class's defaults.
     */
    @JvmStatic
    override fun setStatusBarTransparent(isEnabled: Boolean) {
        if (!isEnabled) return
        setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply {
            statusBarColor = Color.TRANSPARENT
        })
    }

    internal val isTaskBarIsOpened: Boolean
        get() = systemBarColorData.isTaskBarOpened

    /**
     * Same rule as the status bar: a navigation bar colour of 0 counts as transparent.
     */
    internal val isTransparentNavigationBar: Boolean
        get() = systemBarColorData.navigationBarColor == 0

    @JvmStatic
    override fun setVisibleStatusBar(isVisible: Boolean) {
        this.isVisibleStatusBar = isVisible
    }

    @JvmStatic
    override fun isVisibleStatusBar(): Boolean = isVisibleStatusBar

    @JvmStatic
    override fun setEnabledPictureInPictureMode(isEnabled: Boolean) {
        this.isEnabledPictureInPictureMode = isEnabled
    }
    @JvmStatic
    override fun isEnabledPictureInPictureMode(): Boolean = isEnabledPictureInPictureMode
    /**
     * Also turns mixing off, so isMixWithOthers returns false until setMixWithOthers is called
     * again.
     */
    @JvmStatic
    override fun setSoundFocusHandling(listener: OnAudioFocusListener?) {
        this.isMixAudio = false
        this.onAudioFocusListener = listener
    }

    internal fun setOnAudioMuteListener(listener: OnAudioMuteListener?) {
        onAudioMuteListener = listener
    }

    internal fun setOnShareListener(listener: OnShareListener?) {
        onShareListener = listener
    }

    internal fun setOnCustomDialogDismissListener(listener: DialogInterface.OnDismissListener?) {
        onCustomDialogDismissListener = listener
    }

    @Deprecated("Not used.")
    @JvmStatic
    override fun init(app:Application) {
    }

    /**
     * Must run on the main thread because it sets the LiveData value directly.
     */
    internal fun release() {
        playerFragmentManager = null
        _playerStatusLiveData.value = IxmeRioPlayerStatus(false, null)
    }

    internal fun registerActivityListener() {
        // Guards against registering twice. Registration happens only when the stored context is
        // an Application.
        if (activityLifecycleCallbacks != null) return

        activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        }

        (getContext() as? Application)?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    /**
     * Clears the reference even if no Application context was available, so
     * registerActivityListener can register again.
     */
    internal fun unregisterActivityListener() {
        (getContext() as? Application)?.unregisterActivityLifecycleCallbacks(
            activityLifecycleCallbacks
        )
        activityLifecycleCallbacks = null
    }


    @Deprecated("Use `IxmeRio.setAccessKey(accessKey: String)` instead.", ReplaceWith("IxmeRio.setAccessKey(accessKey: String)"))
    @JvmStatic
    override fun configure(accessKey: String) {
        setAccessKey(accessKey)
    }


    /**
     * Stores the key in IxmeRioCommon and in the map. buildIxmeRioUri rewrites ak from
     * IxmeRioCommon whenever that holds a key.
     */
    @JvmStatic
    override fun setAccessKey(accessKey: String) {
        IxmeRioCommon.setAccessKey(accessKey)
        queryParameters["ak"] = accessKey
    }

    @JvmStatic
    override fun setCampaignKey(campaignKey: String) {
        queryParameters["ck"] = campaignKey
    }

    /**
     * buildIxmeRioUri overwrites tk from IxmeRioCommon's auth JWT, so the value kept in the map
     * lasts only until the next build.
     */
    @JvmStatic
    override fun setAuthToken(authToken: String) {
        IxmeRioCommon.setAuthToken(authToken)
        queryParameters["tk"] = authToken
    }

    /**
     * Reads the map, so after a URI build this returns what the build wrote, which can be an empty
     * string.
     */
    @JvmStatic
    override fun getAuthToken(): String? {
        return queryParameters["tk"]
    }

    @Deprecated("Use `IxmeRio.setUser(user: IxmeRioCommonUser?)` instead.", ReplaceWith("IxmeRio.setUser(user: IxmeRioCommonUser?)"))
    @JvmStatic
    override fun setUser(user: IxmeRioUser) {
        setUser(user.toCommonUser())
    }

    /**
     * null clears the auth in IxmeRioCommon. Otherwise the user is stored, and it is stored again
     * under the access key when one is already set, so set the access key first.
     */
    @JvmStatic
    override fun setUser(user: IxmeRioCommonUser?) {
        if(user == null){
            IxmeRioCommon.clearAuth()
        }else{
            IxmeRioCommon.setUser(user)
            val accessKey = IxmeRioCommon.getAccessKey()
            accessKey?.let {
                IxmeRioCommon.setUser(it, user)
            }
        }

    }
    @JvmStatic
    override fun resetUser() {
        // The cast selects the non-deprecated overload, since null would match both setUser
        // signatures.
        setUser(null as IxmeRioCommonUser?)
    }
    internal fun getShareSchemeUrl() : String? = _shareSchemeUrl
    /**
     * A null scheme keeps the key in the map with a null value, so it is not appended;
     * getShareSchemeUrl returns null.
     */
    @JvmStatic
    override fun setShareScheme(shareSchemeUrl: String?) {
        queryParameters["shareUrl"] = shareSchemeUrl
        _shareSchemeUrl = shareSchemeUrl
    }

    @Deprecated("Use `IxmeRio.setUtmSource(utmSource: String?)` instead.")
    @JvmStatic
    override fun setAdId(adId: String?) {
        adId?.let {
            queryParameters["adId"] = adId
        } ?: run {
            queryParameters.remove("adId")
        }
    }

    /**
     * Stores the value in IxmeRioCommon and in the map; null removes the key. The other utm
     * setters follow the same rule. buildIxmeRioUri rewrites each non-null value from
     * IxmeRioCommon.
     */
    @JvmStatic
    override fun setUtmSource(utmSource: String?) {
        IxmeRioCommon.setUtmSource(utmSource)
        utmSource?.let {
            queryParameters["utm_source"] = utmSource
        } ?: run {
            queryParameters.remove("utm_source")
        }
    }

    @JvmStatic
    override fun setUtmMedium(utmMedium: String?) {
        IxmeRioCommon.setUtmMedium(utmMedium)
        utmMedium?.let {
            queryParameters["utm_medium"] = utmMedium
        } ?: run {
            queryParameters.remove("utm_medium")
        }
    }
    @JvmStatic
    override fun setUtmCampaign(utmCampaign: String?) {
        IxmeRioCommon.setUtmCampaign(utmCampaign)
        utmCampaign?.let {
            queryParameters["utm_campaign"] = utmCampaign
        } ?: run {
            queryParameters.remove("utm_campaign")
        }
    }
    @JvmStatic
    override fun setUtmContent(utmContent: String?) {
        IxmeRioCommon.setUtmContent(utmContent)
        utmContent?.let {
            queryParameters["utm_content"] = utmContent
        } ?: run {
            queryParameters.remove("utm_content")
        }
    }



    /**
     * Writes the same field as setActionTypeOnHandleNavigation, so whichever of the two runs last
     * decides what both getters return.
     */
    @JvmStatic
    override fun setNextActionOnHandleNavigation(type: ActionType) {
        actionTypeOnHandleNavigation = type
    }

    @JvmStatic
    override fun getNextActionOnHandleNavigation(): ActionType {
        return actionTypeOnHandleNavigation
    }


    /**
     * Reaches the player only through the mute listener set internally. Without that listener this
     * call does nothing.
     */
    @JvmStatic
    override fun mute() {
        onAudioMuteListener?.onMute()
    }

    @JvmStatic
    override fun unmute() {
        onAudioMuteListener?.onUnmute()
    }

    /**
     * A registered share listener handles the intent and the method returns. Otherwise it only
     * logs, and only when a context exists.
     */
    @JvmStatic
    override fun showShareDialog(intent: Intent) {
        onShareListener?.let {
            it.onShare(intent)
            return
        }

        if(getContext() != null) {
            // If the message string resolves to null, the method returns without logging.
            Log.e(
                getContext()?.getString(R.string.ixmerio_common_log_tag),
                getContext()?.getString(R.string.ixmerio_common_null_log, "Not init")
                    ?: return
            )
        }
    }

    @JvmStatic
    override fun showShareDialog(url: String) {
        onShareListener?.let {
            it.onShare(url)
            return
        }

        if(getContext() != null) {
            Log.e(
                getContext()?.getString(R.string.ixmerio_common_log_tag),
                getContext()?.getString(R.string.ixmerio_common_null_log, "Not init")
                    ?: return
            )
        }
    }


    @JvmStatic
    override fun setChatViewTypeface(typeface: Typeface?) {
        IxmeRioCommon.setTextTypeface(typeface)
    }


    @Deprecated("Use `IxmeRioCommon.setTextTypeface(typeface: Typeface?)` instead.", ReplaceWith("IxmeRioCommon.setTextTypeface(typeface: Typeface?)"))
    @JvmStatic
    override fun setChatViewTypeface(inputBoxTypeface: Typeface?, sendButtonTypeface: Typeface?) {
        if(inputBoxTypeface != null){
            IxmeRioCommon.setTextTypeface(inputBoxTypeface)
        }else{
            IxmeRioCommon.setTextTypeface(sendButtonTypeface)
        }
    }


    /**
     * Takes precedence over the versionName lookup in buildIxmeRioUri, which runs only when this
     * key is empty.
     */
    @JvmStatic
    override fun setAppVersion(appVersion: String) {
        queryParameters[APP_VERSION] = appVersion
    }

    @JvmStatic
    override fun getAppVersion(): String? {
        return queryParameters[APP_VERSION]
    }

    //Animation Preview
    @JvmStatic
    override fun setPreviewTransitionAnimation(activity: Activity, view: View?) {
        // Prepares a one-shot scene transition from a preview into the player. It runs only on API
        // 29 and later, with a non-null view, for a portrait preview, on a non-tablet; any failed
        // condition leaves the previous options in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return
        if(view == null) return
        // Accepts the preview itself or a view containing one under R.id.preview, and returns when
        // neither is found.
        val preview: IxmeRioPreview =
            if (view is IxmeRioPreview) view else (view.findViewById<View>(R.id.preview) as? IxmeRioPreview) ?: return

        // Example: a 300x200 transition view is wider than tall, so no transition is prepared. A
        // 200x300 view passes this check.
        if (preview.transitionView.width > preview.transitionView.height)
            return

       if (activity.isTablet()) {
            return
        }
        // Shared element and transition name come from the preview's transition view.
        // startLivePlayerActivity uses these options for the next launch and then drops them.
        activityOptionsCompatForPreviewTransitionAnimation =
            ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                preview.transitionView,
                preview.transitionView.transitionName
            )
        // A failed capture is only printed. The scene transition options set above stay in place.
        try {
            transitionBitmap = preview.getCurrentBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Deprecated("Use `IxmeRioCommon.sendCommandMessage(command: String?, payload: Map<String, Any?>)` instead.")
    @JvmStatic
    override fun sendCommandMessage(command: String?, payload: String?) {
        // A null or empty payload becomes an empty map. A malformed string makes the JSONObject
        // constructor throw.
        sendCommandMessage(command, toMap(JSONObject(if (payload.isNullOrEmpty()) "{}" else payload)) ?: mapOf())
    }
    @JvmStatic
    override fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
        // Returns before posting when IxmeRioCommon has no context. The message is delivered on
        // the main looper as one LiveData value.
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }
        Handler(Looper.getMainLooper()).post {
            sendCommandMessageLiveData.value = IxmeRioPlayerSendCommandMessage(command, payload)
        }
    }

    @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
    @JvmStatic
    override fun setUiMessage(type: UiMessageType, message: String) {
        // Only NOT_SUPPORT_PIP is stored; any other type is ignored.
        if(type == UiMessageType.NOT_SUPPORT_PIP){
            notSupportPipMessage = message
        }
    }

    @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
    @JvmStatic
    override fun setUiMessage(type: UiMessageType, res: Int) {
        // Unlike the string overload, this one needs the context to resolve the resource.
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }
        if(type == UiMessageType.NOT_SUPPORT_PIP){
            notSupportPipMessage = getContext()?.getString(res)
        }
    }
    @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
    @JvmStatic
    override fun getUiMessage(type: UiMessageType): String? {
        if(type == UiMessageType.NOT_SUPPORT_PIP){
            return notSupportPipMessage
        }
        return null
    }

    @JvmStatic
    override fun showDialogFragment(dialogFragment: DialogFragment?) {
        // Needs a non-null dialog and a live player fragment manager. Any exception during the
        // transaction is swallowed, and the dialog may not be shown in that case.
        if(dialogFragment == null) return
        val manager = playerFragmentManager ?: return
        if(manager.isDestroyed) return
        try {
            // Dismisses and forgets any previous custom dialog, so only one is tracked at a time.
            closeDialogFragment()
            customerDialogFragment = dialogFragment
            manager.beginTransaction().apply {
                // commitNowAllowingStateLoss adds the fragment synchronously, even after the host
                // has saved its state.
                add(dialogFragment, TAG)
            }.commitNowAllowingStateLoss()


            // The dismiss listener is attached only if the fragment already has a dialog when the
            // commit returns.
            dialogFragment.dialog?.apply {
                this.setOnDismissListener(onCustomDialogDismissListener)
            }

        } catch (e: Exception) {

        }
    }

    @JvmStatic
    override fun showDialogFragment() {
        // Re-shows the dialog of the tracked fragment, for example after hideDialogFragment.
        // Nothing happens when no fragment is tracked.
        if(customerDialogFragment != null) {
            try {
                customerDialogFragment?.dialog?.show()
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    @JvmStatic
    override fun hideDialogFragment() {
        if(customerDialogFragment != null) {
            try {
                customerDialogFragment?.dialog?.hide()
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    @JvmStatic
    override fun closeDialogFragment() {
        if(customerDialogFragment != null) {
            try {
                // The reference is cleared only after a successful dismiss; if dismiss throws, the
                // fragment stays tracked.
                customerDialogFragment?.dismissAllowingStateLoss()
                customerDialogFragment = null
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    @JvmStatic
    override fun getSDKVersion(): String {
        // The same literal that buildIxmeRioUri appends as the version parameter.
        return "1.7.1.1"
    }

    @JvmStatic
    override fun setHandler(handler : IxmeRioHandler){
        this.handler = handler
    }

    /**
     * Without a handler the URL is dropped and only a debug line is logged.
     */
    internal fun navigation(context: Context, url: String) {
        if(handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            return
        }
        handler?.handleNavigation(context, url)
        logInternal("IxmeRioLogType.CALLBACK", "handleNavigation >> url=${url}")
    }

    /**
     * Without a handler the callback is never invoked, so the caller waits with no result.
     */
    internal fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
        if(handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            return
        }
        handler?.handleDownloadCoupon(context, couponId, callback)
        logInternal("IxmeRioLogType.CALLBACK", "handleDownloadCoupon >> couponId=${couponId}")
    }

    internal fun customAction(context: Context, id: String, type: String, payload: JSONObject, callback: IxmeRioHandlerCallback) {
        if(handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            return
        }
        // Both overloads are called, first with the JSONObject and then with its string form, so a
        // handler may implement either one.
        handler?.handleCustomAction(context, id, type, payload, callback)
        handler?.handleCustomAction(context, id, type, payload.toString(), callback)
        logInternal("IxmeRioLogType.CALLBACK", "handleCustomAction >> id=${id}, type=${type}, payload=${payload}")
    }

    /**
     * Sets the LiveData directly, so it must run on the main thread. Without a handler it returns
     * before updating the LiveData; after any launch an empty handler exists, so the update
     * normally runs.
     */
    internal fun changedPlayerStatus(isPipMode : Boolean, playerLifecycle : PlayerLifecycle) {
        if(handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            return
        }
        _playerStatusLiveData.value = IxmeRioPlayerStatus(isPipMode, playerLifecycle)
        handler?.onChangedPlayerStatus(isPipMode, playerLifecycle)
        logInternal("IxmeRioLogType.CALLBACK", "onChangedPlayerStatus >> isPipMode=${isPipMode}, playerLifecycle=${playerLifecycle.name}")
    }

    internal fun onError(context: Context, error: IxmeRioCommonError) {
        if(handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            return
        }
        // Both onError overloads are called. The string form uses the code's string and an empty
        // message when the error has none.
        handler?.onError(context, error.code.toString(), error.message ?: "")
        handler?.onError(context, error)
        logInternal("IxmeRioLogType.CALLBACK", "onError >> $error")
    }



    @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
    @JvmStatic
    override fun play(campaignKey: String) {
        // Uses the stored IxmeRioCommon context to start the activity, and a fresh session id for
        // the intent.
        queryParameters["ck"] = campaignKey
        startLivePlayerActivity(getContext(), IxmeRioCommon.makeIxmerioSeesionId())
    }
    @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
    @JvmStatic
    override fun play(context: Context, campaignKey: String) {
        queryParameters["ck"] = campaignKey
        startLivePlayerActivity(context, IxmeRioCommon.makeIxmerioSeesionId())
    }
    @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
    @JvmStatic
    override fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean) {
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }
        // False when no campaign key is stored yet.
        val isSameWithCampaignKey = queryParameters["ck"]?.let { it == campaignKey } ?: false

        // The running player is refreshed in place only when the join succeeded, the player is on
        // top, the key matches, the caller asked to keep the window state and the status is PIP.
        // Any other case starts the player.
        if(isSuccessCampaignJoin && isRunningPlayer(getContext()) && isSameWithCampaignKey && keepWindowStateOnPlayExecuted && status == Status.PIP){
            Handler(Looper.getMainLooper()).post {
                changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
            }
        }else{
            // Stores a fresh session id in the map before delegating, which then starts the
            // player.
            queryParameters["eSlSid"] = IxmeRioCommon.makeIxmerioSeesionId()
            play(context, campaignKey)
        }
    }

    @JvmStatic
    override fun play(context: Context, data: IxmeRioPlayerData) {
        play( context, data, IxmeRioCommon.makeIxmerioSeesionId() )
    }

    internal fun play(context: Context, data: IxmeRioPlayerData, ixmerioSessionId: String) {
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }

        // False when no campaign key is stored yet, which forces a new launch unless isCsData.
        val compareCampaignKey = (queryParameters["ck"]?.let {
            it == data.campaignKey
        } ?: false)

        // When true, the player is reused whatever the join, running or key state, so a player in
        // InAppPIP switches campaign in place.
        val isCsData = data.keepWindowStateOnPlayExecuted && status == Status.InAppPIP

        data.referrer?.let {
            // The referrer is cut to its first 1024 characters, so a 1500-character value is sent
            // as 1024. It is a one-shot parameter consumed by the next URI build.
            queryParameters["referrer"] = it.take(1024)
        }

        // Example: status None, join succeeded, player running and the same key give false ||
        // false || false = false, so the else branch runs. A different key makes the condition
        // true and launches with data.campaignKey.
        if(!isCsData && (!isSuccessCampaignJoin || !isRunningPlayer(getContext()) || !compareCampaignKey)){
            launchPlayer(data.campaignKey, ixmerioSessionId, context)
        }else{
            // With keep set and the player in PIP or InAppPIP, the new key is stored and the
            // running player reloads the new URI instead of a new activity starting.
            if(data.keepWindowStateOnPlayExecuted && (status == Status.PIP || status == Status.InAppPIP)){
                queryParameters["ck"] = data.campaignKey
                refreshUserData()
            }else{
                // Reached only when the join succeeded, the player is running and the stored key
                // equals data.campaignKey, so relaunching with the stored key uses the requested
                // campaign.
                launchPlayer(getCampaignKey(), ixmerioSessionId, context)
            }
        }
    }

    @JvmStatic
    override fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent {
        // Does not check initialization or reuse a running player. It stores the key, referrer and
        // a new session id, then builds the URI; the caller decides when to start the returned
        // intent.
        queryParameters["ck"] = data.campaignKey
        data.referrer?.let {
            queryParameters["referrer"] = it.take(1024)
        }
        val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
        queryParameters["eSlSid"] = ixmerioSessionId

        return videoViewIntent(context, ixmerioSessionId)
    }

    /**
     * The close request is posted to the main looper; without an initialized context nothing is
     * posted.
     */
    @JvmStatic
    override fun close() {
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }
        Handler(Looper.getMainLooper()).post {
            closeLiveData.value = true
        }
    }
    internal fun setFromForAnalytics(from : IxmeRioAnalytics.From) {
        // The enum name is lowercased in the root locale: SDK_DIRECT becomes "sdk_direct". The
        // value is removed again after the next URI build.
        queryParameters["_from"] = from.name.lowercase(Locale.ROOT)
    }

    @JvmStatic
    override fun addParameter(key: String, value: String?) {
        // A null value keeps the key but it is not appended. Keys that buildIxmeRioUri writes
        // itself, such as ak or tk, are overwritten when the URI is built.
        queryParameters[key] = value
    }

    @JvmStatic
    override fun removeParameter(key: String) {
        queryParameters.remove(key)
    }

    /**
     * Drops everything, including ak, ck, tk and the app version. The next build restores only the
     * values it derives from IxmeRioCommon and the package.
     */
    internal fun clearParameters() {
        queryParameters.clear()
    }

    /**
     * Restores playback and navigation options and the loading visuals. System bar colours, resize
     * mode, status bar visibility, PiP enablement, screen capture and listeners keep their current
     * values.
     */
    internal fun resetOptions(){
        actionTypeOnHandleNavigation = ActionType.PIP
        pipRatio = IxmeRioPIPRatio.RATIO_9X16
        isKeepPlayVideoOnHeadphoneUnplugged = false
        isMuteVideoOnHeadphoneUnplugged = false
        isAutoResumeVideoOnCallEnded = true
        isEnterPipModeOnBackPressed = false
        isAutoCloseWhenAppDestroyed = true
        isMuteWhenPlayStart = false
        isMixAudio = true
        IxmeRioCommon.dispose()
        progressColor = 0
        animationImageDrawable = 0
    }

    @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead. IxmeRioPlayerData `keepWindowStateOnPlayExecuted` argument")
    @JvmStatic
    override fun fullSize() {
        // Acts only in PIP status and starts the player activity again with a fresh session id,
        // using the stored IxmeRioCommon context.
        if(status == Status.PIP){
            startLivePlayerActivity(getContext(), IxmeRioCommon.makeIxmerioSeesionId())
        }
    }

    @JvmStatic
    override fun isRunningPlayer(context: Context?): Boolean {
        // A null context gives false. Otherwise true only while the player activity is the top
        // activity of one of the app's tasks.
        return context?.let { activity ->
            isRunningActivity(activity, IxmeRioPlayerActivity::class.java.name)
        } ?: false
    }

    @JvmStatic
    override fun isShowingPreviewPopup(): Boolean {
        return IxmeRioBasePreview.isShowing
    }

    @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
    @JvmStatic
    override fun showPreviewPopup( activity: Activity, accessKey: String, campaignKey: String, canTransition: Boolean, canVibrated: Boolean, useCloseButton: Boolean, position: IxmeRioPreviewPositionConfig,
    ) {
        // Shows nothing while the player is on top. The remaining arguments are copied onto a new
        // IxmeRioPreviewData before it is shown.
        if(isRunningPlayer(activity)) return
        IxmeRioPreviewData(activity = activity, accessKey = accessKey, campaignKey = campaignKey).apply {
            this.canTransition = canTransition
            this.canVibrated = canVibrated
            this.useCloseButton = useCloseButton
            this.position = position
            IxmeRioPreview.showPopup(activity, this)
        }
    }

    @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
    @JvmStatic
    override fun showPreviewPopup(data: IxmeRioPreviewData) {
        // Returns without showing anything when the data carries no activity. Unlike the other
        // overloads, it does not check for a running player.
        IxmeRioPreview.showPopup(data.activity ?: return, data)
    }
    @JvmStatic
    override fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData) {
        // Shows nothing while the player is on top or while the activity is finishing.
        if(isRunningPlayer(activity)) return
        if(activity.isFinishing) return
        IxmeRioPreview.showPopup(activity, data)
    }

    @JvmStatic
    override fun hidePreviewPopup() {
        IxmeRioPreview.hidePopup()
    }

    @JvmStatic
    override fun startPictureInPicture() {
        // Requires an initialized context; the request reaches the player as a main-looper
        // LiveData value.
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }
        Handler(Looper.getMainLooper()).post {
            setPIPModeLiveData.value = true
        }
    }
    @JvmStatic
    override fun stopPictureInPicture() {
        // Leaving PiP is signalled through the full-mode LiveData rather than the PiP one.
        if(getContext() == null){
            Log.d(TAG, ERROR_NOT_INITIALIZED)
            return
        }
        Handler(Looper.getMainLooper()).post {
            setFullModeLiveData.value = true
        }
    }

    /**
     * Stores the referrer, cut to 1024 characters, before the URL is built, so it appears only in
     * this URL.
     */
    internal fun makeLandingUrl(accessKey: String, campaignKey: String, referrer: String?): String {
        referrer?.let {
            queryParameters["referrer"] = it.take(1024)
        }

        return makeLandingUrl(accessKey, campaignKey)
    }

    @JvmStatic
    override fun sendEvent(context: Context, name: String, feature: IxmeRioLog.Feature, parameter : Map<String, Any?>? ){
        // Uses the campaign key currently stored in the map, which may be null.
        sendEvent(context, name, feature, getCampaignKey(), parameter)
    }

    @JvmStatic
    override fun sendEvent(context: Context, name: String, feature: IxmeRioLog.Feature, campaignKey: String?, parameter : Map<String, Any?>?){
        // With no handler the event is dropped. Otherwise it goes out three times: as an
        // "EVENT_LOG" command carrying the JSON form, as log data and as onEvent.
        IxmeRioLog.Data(
            name = name,
            feature = feature.text,
            campaignKey = campaignKey,
            metaData = parameter
        ).let { data ->
            handler?.onReceivedCommand(context, "EVENT_LOG", data.toJSONObject())
            handler?.log(data)
            handler?.onEvent(context, data)
        }
    }

    internal fun logInternal(type: String, message: String) {
        // Writes through the debug logger only; no handler callback is involved.
        debugIxmeRioLog("IxmeRio Log internal type : $type message : $message")
    }

    }
}
