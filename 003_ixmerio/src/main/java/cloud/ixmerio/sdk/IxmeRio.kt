/*
 * Keeps the SDK's process-wide settings in one companion object that implements both the Output
 * getters and the Input setters, and turns them into launches of the player. Setters store options
 * in private fields and URL values in the shared queryParameters map, from which play and
 * intentPlay build the landing URL through buildIxmeRioUri. A running PIP player on the same
 * campaign gets the rebuilt URL through changeUserLiveData instead, and close, PIP and command
 * requests are likewise posted on the main looper. Host-app callbacks go through the optional
 * handler, and most launch and command methods return early while application is null.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview
import java.util.HashMap
import java.util.Locale
import kotlin.ReplaceWith

@Keep
class IxmeRio {

    /**
     * As a single object, its fields live for the whole process. A value set before one launch is
     * still there for the next, until it is overwritten, removed, or reset by resetOptions or
     * clearParameters.
     */
    companion object INSTANCE : IxmeRio.Output, IxmeRio.Input {

        /**
         * Used as the log tag for the debug messages below and as the fragment tag passed to
         * DialogFragment.show.
         */
        const val TAG = "IxmeRio"

        /**
         * setAppVersion, getAppVersion and the package-version fallback in buildIxmeRioUri all
         * share this one key, so an explicit value and a looked-up value occupy the same map
         * entry.
         */
        private const val APP_VERSION: String = "appVersion"

        /**
         * Each callback forwarder that finds handler null logs this at debug level and then skips
         * the callback.
         */
        const val ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set."

        /**
         * A method that needs application logs this at debug level when application is null, then
         * returns without acting.
         */
        private const val ERROR_NOT_INITIALIZED = "IxmeRio is not initialized."

        /**
         * The Context used by the play overloads that take no Context, by fullSize, by the
         * string-resource lookups and by the package-version lookup. Within this object, only init
         * assigns it.
         */
        internal var application: Application? = null

        /**
         * Receives the navigation, coupon, custom action, status, error and event-log calls. When
         * none is set, startLivePlayerActivity installs an empty IxmeRioHandler, so after the
         * first launch the forwarders' null checks pass and their calls reach that object's
         * default methods.
         */
        internal var handler: IxmeRioHandler? = null

        /**
         * Starts at None and changes only through setStatus. The play overloads with
         * keepWindowStateOnPlayExecuted and fullSize behave differently only when it equals PIP.
         */
        private var status = Status.None
        @JvmStatic
        override fun getStatus(): Status = status

        /**
         * Internal writer for status, so host code can read the state but not set it.
         */
        internal fun setStatus(status: Status) {
            this.status = status
        }

        /**
         * Starts as not-in-PIP with a null lifecycle, and release restores exactly this value.
         * LiveData.setValue must run on the main thread, so release and changedPlayerStatus, which
         * assign it directly, have to be called there.
         */
        private val _playerStatusLiveData = MutableLiveData(IxmeRioPlayerStatus(isPipMode = false, playerLifecycle = null))
        /**
         * Exposed as read-only LiveData, so observers cannot write player state.
         */
        @JvmStatic
        override fun getPlayerStatusLiveData(): LiveData<IxmeRioPlayerStatus> = _playerStatusLiveData


        /**
         * Shared by every launch: setters, addParameter and buildIxmeRioUri all write here.
         * Entries persist across launches, except _from and referrer, which are removed after each
         * URL build. Only clearParameters empties the map.
         */
        internal var queryParameters: MutableMap<String, String?> = HashMap()

        /**
         * Set through setSuccessCampaignJoin. Together with a running player and a matching
         * campaign key, it decides whether a play call may reuse the running player instead of
         * starting a new Activity.
         */
        private var isSuccessCampaignJoin: Boolean = false
        @JvmStatic
        override fun isSuccessCampaignJoin(): Boolean {
            return isSuccessCampaignJoin
        }

        internal fun setSuccessCampaignJoin(isSuccess: Boolean) {
            isSuccessCampaignJoin = isSuccess
        }

        /**
         * Must be non-null for showDialogFragment(dialogFragment) to show anything; release sets
         * it back to null.
         */
        internal var playerFragmentManager: FragmentManager? = null
        /**
         * The last dialog passed to showDialogFragment. showDialogFragment(), hideDialogFragment
         * and closeDialogFragment act on it, and only closeDialogFragment clears it.
         */
        private var customerDialogFragment: DialogFragment? = null
        /**
         * Null means no callbacks are held; registerActivityListener relies on that to skip a
         * repeat registration.
         */
        private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null


        /**
         * These one-shot channels carry requests out of the static API to whatever observes them.
         * Each writer in this object posts its value through Handler(Looper.getMainLooper()), so
         * callers may be on any thread while the value is still set on the main thread, as
         * LiveData requires.
         */
        internal val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        internal val sendCommandMessageLiveData: IxmeRioStaticLiveData<IxmeRioPlayerSendCommandMessage> = IxmeRioStaticLiveData<IxmeRioPlayerSendCommandMessage>()
        internal val setPIPModeLiveData: IxmeRioStaticLiveData<Boolean> = IxmeRioStaticLiveData<Boolean>()
        internal val setFullModeLiveData: IxmeRioStaticLiveData<Boolean> = IxmeRioStaticLiveData<Boolean>()
        internal val changeUserLiveData: IxmeRioStaticLiveData<IxmeRioPlayerChangeUser> = IxmeRioStaticLiveData<IxmeRioPlayerChangeUser>()

        /**
         * A non-empty value replaces the default landing URL in buildIxmeRioUri; null or empty
         * brings back the default.
         */
        private var endpoint: String? = null

        /**
         * Defaults for the player options. resetOptions restores the same values for most of them,
         * but leaves isPlayerScreenCaptureEnabled, isStatusBarTransparent,
         * isEnabledPictureInPictureMode, usingLocalLanding, endpoint and the listeners untouched.
         */
        private var pipRatio = IxmeRioPIPRatio.RATIO_9X16
        private var actionTypeOnHandleNavigation = ActionType.PIP
        private var isKeepAspectOnTabletPortrait = true
        private var isMuteWhenPlayStart = false
        private var isMixAudio = true
        private var isKeepPlayVideoOnHeadphoneUnplugged = false
        private var isMuteVideoOnHeadphoneUnplugged = false
        private var isAutoResumeVideoOnCallEnded = true
        /**
         * progressColor and animationImageDrawable exclude each other. Each setter writes its own
         * field and zeroes the other, so the later call wins, and resetOptions zeroes both.
         */
        @ColorInt
        internal var progressColor = 0
        internal var animationImageDrawable = 0
        private var isEnterPipModeOnBackPressed = false
        private var isAutoCloseWhenAppDestroyed = true
        private var usingLocalLanding = true
        /**
         * The default comes from a build-time BuildConfig flag, and resetOptions does not restore
         * it.
         */
        private var isPlayerScreenCaptureEnabled = BuildConfig.PLAYER_SCREEN_CAPTURE_ENABLED
        private var isStatusBarTransparent = false
        private var isEnabledPictureInPictureMode: Boolean = true
        /**
         * The listener fields stay null until set. While theirs is null, mute and unmute do
         * nothing, and the share methods only log.
         */
        private var onAudioFocusListener: OnAudioFocusListener? = null
        private var onAudioMuteListener: OnAudioMuteListener? = null
        private var onShareListener: OnShareListener? = null
        private var onCustomDialogDismissListener: DialogInterface.OnDismissListener? = null


        /**
         * Within this object, this is the only assignment to application, which the launch,
         * command and PIP methods check before doing anything.
         */
        @Deprecated("Not used.")
        @JvmStatic
        override fun init(app: Application) {
            application = app
        }

        @Deprecated(
            message = "Use `IxmeRio.setAccessKey(accessKey: String)` instead.",
            replaceWith = ReplaceWith("IxmeRio.setAccessKey(accessKey: String)")
        )
        @JvmStatic
        override fun configure(accessKey: String) {
            setAccessKey(accessKey)
        }

        @JvmStatic
        override fun setAccessKey(accessKey: String) {
            IxmeRioCommon.accessKey = accessKey
            // The key goes to both IxmeRioCommon and the map. When the IxmeRioCommon value is
            // non-null, buildIxmeRioUri copies it over the map entry.
            queryParameters["ak"] = accessKey
        }
        /**
         * Writes the "ck" entry directly; a later play or intentPlay call replaces it with that
         * call's campaign key.
         */
        @JvmStatic
        override fun setCampaignKey(campaignKey: String) {
            queryParameters["ck"] = campaignKey
        }

        /**
         * Like setAccessKey, this stores the token twice, in IxmeRioCommon.userJWT and in the "tk"
         * entry. When the IxmeRioCommon value is non-null, buildIxmeRioUri copies it back over the
         * entry.
         */
        @JvmStatic
        override fun setAuthToken(authToken: String) {
            IxmeRioCommon.userJWT = authToken
            queryParameters["tk"] = authToken
        }
        /**
         * Reads the map, not IxmeRioCommon. After a URL build it returns the value copied from
         * IxmeRioCommon.userJWT. After removeParameter("tk") or clearParameters it returns null,
         * even if userJWT is still set.
         */
        @JvmStatic
        override fun getAuthToken(): String? {
            return queryParameters["tk"]
        }
        /**
         * The last non-null user, kept so that its custom parameter keys can be removed again when
         * the user is cleared.
         */
        private var ixmeRioUser: IxmeRioUser? = null
        /**
         * A null user removes the five fixed user keys, plus the stored user's custom keys if a
         * user is stored. A non-null user only adds entries through putAll and removes nothing. So
         * switching from user A with custom key "tier" to user B without it leaves A's "tier" in
         * the map until setUser(null). Custom keys are removed by name, so a same-named entry set
         * through addParameter is removed as well.
         */
        @JvmStatic
        override fun setUser(user: IxmeRioUser?) {
            if (user == null) {
                queryParameters.remove("userId")
                queryParameters.remove("userName")
                queryParameters.remove("age")
                queryParameters.remove("gender")
                queryParameters.remove("userScore")

                if (ixmeRioUser != null) {
                    ixmeRioUser?.customParameters?.forEach {
                        queryParameters.remove(it.key)
                    }
                    ixmeRioUser = null
                }
                return
            }
            ixmeRioUser = user

            queryParameters.putAll(user.convertQueryParameters())
        }
        /**
         * Same as setUser(null).
         */
        @JvmStatic
        override fun resetUser() {
            setUser(null)
        }
        /**
         * A null value removes "shareUrl" from the map rather than storing null, so no share URL
         * is sent.
         */
        @JvmStatic
        override fun setShareScheme(shareSchemeUrl: String?) {
            if (shareSchemeUrl == null) {
                queryParameters.remove("shareUrl")
            } else {
                queryParameters["shareUrl"] = shareSchemeUrl
            }
        }
        /**
         * Writes the "adId" key. This is separate from the "adIdentifier" entry, which
         * buildIxmeRioUri fills from IxmeRioCommon.adIdentifier.
         */
        @Deprecated("Use `IxmeRio.setUtmSource(utmSource: String?)` instead.")
        @JvmStatic
        override fun setAdId(adId: String?) {
            if (adId == null) {
                queryParameters.remove("adId")
            } else {
                queryParameters["adId"] = adId
            }
        }
        /**
         * Each UTM setter writes both IxmeRioCommon and the map. Passing null therefore clears
         * both copies, and the next build sends no utm_source unless it is set again. Clearing
         * only the map entry would let buildIxmeRioUri re-add the IxmeRioCommon value.
         */
        @JvmStatic
        override fun setUtmSource(utmSource: String?) {
            IxmeRioCommon.utmSource = utmSource
            if (utmSource == null) {
                queryParameters.remove("utm_source")
            } else {
                queryParameters["utm_source"] = utmSource
            }
        }
        /**
         * Same two-copy pattern as setUtmSource, for the utm_medium key.
         */
        @JvmStatic
        override fun setUtmMedium(utmMedium: String?) {
            IxmeRioCommon.utmMedium = utmMedium
            if (utmMedium == null) {
                queryParameters.remove("utm_medium")
            } else {
                queryParameters["utm_medium"] = utmMedium
            }
        }
        /**
         * Same two-copy pattern as setUtmSource, for the utm_campaign key.
         */
        @JvmStatic
        override fun setUtmCampaign(utmCampaign: String?) {
            IxmeRioCommon.utmCampaign = utmCampaign
            if (utmCampaign == null) {
                queryParameters.remove("utm_campaign")
            } else {
                queryParameters["utm_campaign"] = utmCampaign
            }
        }
        /**
         * Same two-copy pattern as setUtmSource, for the utm_content key.
         */
        @JvmStatic
        override fun setUtmContent(utmContent: String?) {
            IxmeRioCommon.utmContent = utmContent
            if (utmContent == null) {
                queryParameters.remove("utm_content")
            } else {
                queryParameters["utm_content"] = utmContent
            }
        }
        /**
         * Stored as given. buildIxmeRioUri treats null and "" the same way and uses the default
         * URL for both.
         */
        @JvmStatic
        override fun setEndpoint(endpoint: String?) {
            this.endpoint = endpoint
        }

        /**
         * Read through getPIPRatio; resetOptions restores RATIO_9X16.
         */
        @JvmStatic
        override fun setPIPRatio(pipRatio: IxmeRioPIPRatio) {
            this.pipRatio = pipRatio
        }
        @JvmStatic
        override fun getPIPRatio(): IxmeRioPIPRatio = pipRatio
        /**
         * This setter and setNextActionOnHandleNavigation write the same field, and both getters
         * read it, so the last call through either name wins.
         */
        @JvmStatic
        override fun setActionTypeOnHandleNavigation(type: ActionType) {
            this.actionTypeOnHandleNavigation = type
        }
        @JvmStatic
        override fun getActionTypeOnHandleNavigation(): ActionType {
            return actionTypeOnHandleNavigation
        }
        @JvmStatic
        override fun setNextActionOnHandleNavigation(type: ActionType) {
            this.actionTypeOnHandleNavigation = type
        }
        @JvmStatic
        override fun getNextActionOnHandleNavigation(): ActionType {
            return actionTypeOnHandleNavigation
        }
        /**
         * Besides its getter, setPreviewTransitionAnimation reads this: on tablets, true
         * suppresses the shared-element transition.
         */
        @JvmStatic
        override fun setKeepAspectOnTabletPortrait(isKeep: Boolean){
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

        /**
         * setSoundFocusHandling also sets this field to false, so whichever of the two is called
         * last decides the value.
         */
        @JvmStatic
        override fun setMixWithOthers(isMixAudio: Boolean) {
            this.isMixAudio = isMixAudio
        }
        @JvmStatic
        override fun isMixWithOthers(): Boolean {
            return this.isMixAudio
        }
        /**
         * Stores both flags in one call. They are read through separate getters, and resetOptions
         * sets both back to false.
         */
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
        override fun isAutoResumeVideoOnCallEnded(): Boolean {
            return this.isAutoResumeVideoOnCallEnded
        }
        /**
         * Null or "" returns at once. Otherwise Color.parseColor turns, for example, "#FF0000"
         * into an int, and the int overload stores it and zeroes animationImageDrawable. A string
         * that parseColor rejects throws, the exception is caught, and both fields keep their
         * previous values.
         */
        @Deprecated("Use `IxmeRio.setLoadingAnimation(@DrawableRes drawableRes: Int)` instead.")
        @JvmStatic
        override fun setLoadingProgressColor(hexColor: String?) {
            if (hexColor.isNullOrEmpty()) return

            try {
                setLoadingProgressColor(Color.parseColor(hexColor))
            } catch (e: Exception) { }
        }
        /**
         * Zeroes animationImageDrawable so only the colour remains set.
         */
        @JvmStatic
        override fun setLoadingProgressColor(@ColorInt colorInt: Int) {
            this.progressColor = colorInt
            this.animationImageDrawable = 0
        }
        /**
         * Zeroes progressColor; a later setLoadingProgressColor call reverses this choice.
         */
        @JvmStatic
        override fun setLoadingAnimation(@DrawableRes drawableRes: Int) {
            this.animationImageDrawable = drawableRes
            this.progressColor = 0
        }
        @JvmStatic
        override fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean) {
            isEnterPipModeOnBackPressed = isEnterPipMode
        }
        @JvmStatic
        override fun isEnterPipModeOnBackPressed(): Boolean {
            return isEnterPipModeOnBackPressed
        }
        @JvmStatic
        override fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean) {
            isAutoCloseWhenAppDestroyed = isAutoClosed
        }
        @JvmStatic
        override fun isAutoCloseWhenAppDestroyed(): Boolean = isAutoCloseWhenAppDestroyed

        @JvmStatic
        override fun setUsingLocalLanding(isUsed: Boolean) {
            usingLocalLanding = isUsed
        }

        /**
         * Overrides the BuildConfig default for the rest of the process; read through
         * isPlayerScreenCaptureEnabled.
         */
        @JvmStatic
        override fun setPlayerScreenCaptureEnabled(isEnabled: Boolean) {
            isPlayerScreenCaptureEnabled = isEnabled
        }
        @JvmStatic
        override fun isPlayerScreenCaptureEnabled(): Boolean = isPlayerScreenCaptureEnabled

        /**
         * Stored for isStatusBarTransparent; resetOptions does not change it.
         */
        @JvmStatic
        override fun setStatusBarTransparent(isEnabled: Boolean) {
            isStatusBarTransparent = isEnabled
        }
        @JvmStatic
        override fun isStatusBarTransparent(): Boolean = isStatusBarTransparent

        /**
         * Stored for isEnabledPictureInPictureMode; resetOptions does not change it.
         */
        @JvmStatic
        override fun setEnabledPictureInPictureMode(isEnabled: Boolean) {
            isEnabledPictureInPictureMode = isEnabled
        }
        @JvmStatic
        override fun isEnabledPictureInPictureMode(): Boolean = isEnabledPictureInPictureMode

        /**
         * Turns off mixing even when the listener is null, so isMixWithOthers becomes false either
         * way. Call setMixWithOthers(true) afterwards to turn mixing back on.
         */
        @JvmStatic
        override fun setSoundFocusHandling(listener: OnAudioFocusListener?) {
            isMixAudio = false
            this.onAudioFocusListener = listener
        }

        internal fun getOnAudioFocusListener(): OnAudioFocusListener? {
            return onAudioFocusListener
        }

        /**
         * mute and unmute forward to this listener and do nothing while it is null.
         */
        internal fun setOnAudioMuteListener(listener: OnAudioMuteListener?) {
            this.onAudioMuteListener = listener
        }

        /**
         * Both showShareDialog overloads forward to this listener.
         */
        internal fun setOnShareListener(listener: OnShareListener?) {
            this.onShareListener = listener
        }

        /**
         * Clears the fragment manager, which makes showDialogFragment(dialogFragment) a no-op, and
         * puts the status LiveData back to its initial value. That direct assignment needs the
         * main thread.
         */
        internal fun release() {
            playerFragmentManager = null
            _playerStatusLiveData.value = IxmeRioPlayerStatus(isPipMode = false, playerLifecycle = null)
        }

        /**
         * The callbacks are created once and kept in the field, so repeat calls do nothing until
         * unregisterActivityListener clears it.
         */
        internal fun registerActivityListener() {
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

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

                override fun onActivityDestroyed(activity: Activity) {
                }
            }

            application?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        }

        /**
         * Unregisters only through application. If application is null, the field is still
         * cleared, so a later register call can create new callbacks.
         */
        internal fun unregisterActivityListener() {
            application?.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
            activityLifecycleCallbacks = null
        }

        @JvmStatic
        override fun mute() {
            onAudioMuteListener?.onMute()
        }

        @JvmStatic
        override fun unmute() {
            onAudioMuteListener?.onUnmute()
        }

        /**
         * With no listener, this logs an error built from string resources when application is
         * set, and returns silently when it is not. In both cases the intent is not used.
         */
        @JvmStatic
        override fun showShareDialog(intent: Intent) {
            if (onShareListener == null) {
                if (application != null) {
                    val tag = application?.getString(R.string.ixmerio_log_tag)
                    val message = application?.getString(R.string.ixmerio_null_log, "Not init") ?: return
                    Log.e(tag, message)
                }
                return
            }
            onShareListener?.onShare(intent)
        }

        /**
         * Follows the same rule as the Intent overload, for a plain URL.
         */
        @JvmStatic
        override fun showShareDialog(url: String) {
            if (onShareListener == null) {
                if (application != null) {
                    val tag = application?.getString(R.string.ixmerio_log_tag)
                    val message = application?.getString(R.string.ixmerio_null_log, "Not init") ?: return
                    Log.e(tag, message)
                }
                return
            }
            onShareListener?.onShare(url)
        }

        /**
         * Delegates to IxmeRioCommon.setTextTypeface and passes a null typeface on unchanged.
         */
        @JvmStatic
        override fun setChatViewTypeface(typeface: Typeface?) {
            IxmeRioCommon.setTextTypeface(typeface)
        }

        @Deprecated(
            message = "Use `IxmeRioCommon.setTextTypeface(typeface: Typeface?)` instead.",
            replaceWith = ReplaceWith("IxmeRioCommon.setTextTypeface(typeface: Typeface?)")
        )
        /**
         * Only one typeface is stored: inputBoxTypeface when it is non-null, otherwise
         * sendButtonTypeface, which may also be null.
         */
        @JvmStatic
        override fun setChatViewTypeface(inputBoxTypeface: Typeface?, sendButtonTypeface: Typeface?) {
            if (inputBoxTypeface != null) {
                IxmeRioCommon.setTextTypeface(inputBoxTypeface)
            } else {
                IxmeRioCommon.setTextTypeface(sendButtonTypeface)
            }
        }

        /**
         * A non-empty value stored here makes buildIxmeRioUri skip the package-manager lookup.
         */
        @JvmStatic
        override fun setAppVersion(appVersion: String) {
            queryParameters[APP_VERSION] = appVersion
        }
        /**
         * Reads the map, so after a build it may return the versionName filled in from PackageInfo
         * even if setAppVersion was never called.
         */
        @JvmStatic
        override fun getAppVersion(): String? {
            return queryParameters[APP_VERSION]
        }

        /**
         * Written by setPreviewTransitionAnimation and used by the next startLivePlayerActivity,
         * which clears it after that launch. intentPlay does not use it.
         */
        internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? = null
        /**
         * Holds the preview snapshot taken in setPreviewTransitionAnimation; it keeps its previous
         * value if reading currentBitmap throws.
         */
        internal var transitionBitmap: Bitmap? = null
        /**
         * Prepares a shared-element transition for the next startLivePlayerActivity. It returns
         * without change below Android 10 (API 29), for a null preview, for a transition view
         * wider than tall, and on a tablet while isKeepAspectOnTabletPortrait is true. For
         * example, a 320×180 view returns early, while a 180×320 or square view continues. Early
         * returns leave any earlier options in place.
         */
        @JvmStatic
        override fun setPreviewTransitionAnimation(activity: Activity, preview: IxmeRioPreview?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

            if (preview == null) return

            if (preview.transitionView.width > preview.transitionView.height) return

            if (activity.isTablet() && isKeepAspectOnTabletPortrait) return



            activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, preview.transitionView, preview.transitionView.transitionName)

            // A failure while reading currentBitmap is only printed; the transition options built
            // just before stay in place.
            try {
                transitionBitmap = preview.currentBitmap
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Posts to the main looper, so any thread may call this; the command arrives as a single
         * value on sendCommandMessageLiveData. Without application, it only logs.
         */
        @JvmStatic
        override fun sendCommandMessage(command: String?, payload: String?) {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }
            Handler(Looper.getMainLooper()).post {
                sendCommandMessageLiveData.value = IxmeRioPlayerSendCommandMessage(command, payload)
            }
        }

        /**
         * Stores the message in notSupportPipMessage only for NOT_SUPPORT_PIP, and getUiMessage
         * reads it from there.
         */
        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        @JvmStatic
        override fun setUiMessage(type: UiMessageType, message: String) {
            if (type == UiMessageType.NOT_SUPPORT_PIP) {
                notSupportPipMessage = message
            }
        }

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        @JvmStatic
        override fun setUiMessage(type: UiMessageType, @StringRes res: Int) {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }
            if (type == UiMessageType.NOT_SUPPORT_PIP) {
                notSupportPipMessage = application?.getString(res)
            }
        }

        private var notSupportPipMessage: String? = null

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        @JvmStatic
        override fun getUiMessage(type: UiMessageType): String? {
            // Returns null until one of the setUiMessage overloads has stored a message.
            return if(type == UiMessageType.NOT_SUPPORT_PIP) notSupportPipMessage else null
        }

        /**
         * Needs both a fragment manager and a dialog; otherwise nothing happens and the previous
         * customerDialogFragment stays. executePendingTransactions runs the show transaction at
         * once, so the fragment has created its dialog before the dismiss listener is attached;
         * without it, dialog would still be null at that point. A listener set later is not
         * attached to a dialog that is already showing.
         */
        @JvmStatic
        override fun showDialogFragment(dialogFragment: DialogFragment?) {
            if (playerFragmentManager != null && dialogFragment != null) {
                customerDialogFragment = dialogFragment
                playerFragmentManager?.also {
                    dialogFragment.show(it, TAG)
                    playerFragmentManager?.executePendingTransactions()
                    dialogFragment.dialog?.setOnDismissListener(onCustomDialogDismissListener)
                }
            }
        }

        /**
         * Re-shows the stored fragment's dialog directly, without a new fragment transaction; any
         * exception is logged through errorIxmeRioLog.
         */
        @JvmStatic
        override fun showDialogFragment() {
            if (customerDialogFragment != null) {
                try {
                    customerDialogFragment?.dialog?.show()
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }
        }

        /**
         * Hides the window but keeps the fragment and the field, so showDialogFragment() can bring
         * it back.
         */
        @JvmStatic
        override fun hideDialogFragment() {
            if (customerDialogFragment != null) {
                try {
                    customerDialogFragment?.dialog?.hide()
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }
        }

        /**
         * dismissAllowingStateLoss lets dismissal proceed even after the host has saved its state.
         * The field is cleared only if the dismissal did not throw.
         */
        @JvmStatic
        override fun closeDialogFragment() {
            if (customerDialogFragment != null) {
                try {
                    customerDialogFragment?.dismissAllowingStateLoss()
                    customerDialogFragment = null
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }
        }

        /**
         * The listener is read when showDialogFragment(dialogFragment) runs, so it must be set
         * before that call.
         */
        internal fun setOnCustomDialogDismissListener(listener: DialogInterface.OnDismissListener?) {
            onCustomDialogDismissListener = listener
        }

        /**
         * This literal matches the "version" parameter that buildIxmeRioUri appends, so both have
         * to change together.
         */
        @JvmStatic
        override fun getSDKVersion(): String {
            return "1.0.0"
        }

        /**
         * Replaces any handler, including the empty one that startLivePlayerActivity may have
         * installed.
         */
        @JvmStatic
        override fun setHandler(handler: IxmeRioHandler) {
            this.handler = handler
        }


        /**
         * Each forwarder below works the same way. It returns with a debug log when no handler is
         * set; otherwise it calls the handler and then passes a CALLBACK entry to logInternal,
         * which records nothing without a log viewer.
         */
        internal fun navigation(context: Context, url: String) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            handler?.handleNavigation(context, url)
            logInternal(IxmeRioLogType.CALLBACK, "handleNavigation >> url=$url")
        }

        /**
         * The callback goes to the handler unchanged; this method never invokes it itself.
         */
        internal fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            handler?.handleDownloadCoupon(context, couponId, callback)
            logInternal(IxmeRioLogType.CALLBACK, "handleDownloadCoupon >> couponId=$couponId")
        }

        /**
         * The payload appears in full in the log viewer message.
         */
        internal fun customAction(context: Context, id: String, type: String, payload: String, callback: IxmeRioHandlerCallback) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            handler?.handleCustomAction(context, id, type, payload, callback)
            logInternal(IxmeRioLogType.CALLBACK, "handleCustomAction >> id=$id, type=$type, payload=$payload")
        }

        /**
         * Without a handler it returns before updating the LiveData, so observers of
         * getPlayerStatusLiveData see the change only when a handler exists. With a handler, the
         * LiveData is set first, on the calling thread, which must be the main thread, and the
         * handler is called afterwards.
         */
        internal fun changedPlayerStatus(isPipMode: Boolean, playerLifecycle: PlayerLifecycle) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            _playerStatusLiveData.value = IxmeRioPlayerStatus(isPipMode = isPipMode, playerLifecycle = playerLifecycle)

            handler?.onChangedPlayerStatus(isPipMode = isPipMode, playerLifecycle)
            logInternal(IxmeRioLogType.CALLBACK, "onChangedPlayerStatus >> isPipMode=$isPipMode, playerLifecycle=${playerLifecycle.name}")
        }

        /**
         * Passes errors to the handler; the log entry carries the code and the message as text.
         */
        internal fun onError(context: Context, code: String, message: String) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            handler?.onError(context, code, message)
            logInternal(IxmeRioLogType.CALLBACK, "onError >> code=$code, message=$message")
        }


        /**
         * Building the URL here consumes the one-launch "_from" and "referrer" entries, so this
         * Intent carries them and later launches do not.
         */
        private fun videoViewIntent(context: Context): Intent {
            val url = buildIxmeRioUri().toString()
            return IxmeRioPlayerActivity.intent(context, url)
        }

        // Fills in the shared parameters and builds the player landing URL
        private fun buildIxmeRioUri(): Uri {
            // The default landing URL, used when endpoint is null or empty.
            var url = "https://landing.example/v1/sdk.html"
            val customEndpoint = endpoint
            if (!customEndpoint.isNullOrEmpty()) {
                url = customEndpoint
            }

            // Non-null values held in IxmeRioCommon replace same-named entries set through
            // addParameter or the setters, and they are written back into the map, so they stay
            // for later launches. A null value here leaves an existing entry untouched.
            IxmeRioCommon.accessKey?.also { queryParameters["ak"] = it }
            IxmeRioCommon.userJWT?.also { queryParameters["tk"] = it }
            IxmeRioCommon.adIdentifier?.also { queryParameters["adIdentifier"] = it }
            IxmeRioCommon.utmSource?.also { queryParameters["utm_source"] = it }
            IxmeRioCommon.utmMedium?.also { queryParameters["utm_medium"] = it }
            IxmeRioCommon.utmCampaign?.also { queryParameters["utm_campaign"] = it }
            IxmeRioCommon.utmContent?.also { queryParameters["utm_content"] = it }

            // Looked up only when the entry is missing or empty. The result is stored in the map,
            // so the lookup does not repeat unless the entry is removed. A null versionName is
            // stored but skipped when appending, and the next build tries again. Errors from
            // getPackageInfo are logged, not thrown.
            if (queryParameters[APP_VERSION].isNullOrEmpty()) {
                try {
                    if (application == null) {
                        Log.d(TAG, ERROR_NOT_INITIALIZED)
                    } else {
                        val packageName: String? = application?.packageName
                        if (packageName != null) {
                            val packageManager: PackageManager? = application?.packageManager
                            if (packageManager != null) {
                                val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
                                queryParameters[APP_VERSION] = packageInfo.versionName
                            }
                        }
                    }
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }

            // This uses containsKey, not a null check, so a key added with a null value blocks the
            // default and no "_from" is sent.
            if (!queryParameters.containsKey("_from")) {
                setFromForAnalytics(IxmeRioAnalytics.From.SDK_DIRECT)
            }

            // appendQueryParameter URL-encodes each key and value, and entries with null values
            // are skipped. HashMap keeps no fixed order, so the parameter order in the URL can
            // vary between builds.
            val builder = Uri.parse(url).buildUpon()
            queryParameters.forEach {
                it.value?.let { value -> builder.appendQueryParameter(it.key, value) }
            }
            // Appended after the map entries, so a "version" key added through addParameter
            // appears next to this one rather than replacing it.
            builder.appendQueryParameter("version", "1.0.0")
            // Runs only after every entry has been appended; clearing first would drop "_from" and
            // "referrer" from the URL being built.
            volatilizeParameters()
            return builder.build()
        }

        // These parameters only apply to a single launch
        private fun volatilizeParameters() {
            queryParameters.remove("_from")
            queryParameters.remove("referrer")
        }

        /**
         * Reads "ck" from the map; it is null until a campaign key has been set.
         */
        private fun getCampaignKey(): String? {
            return queryParameters["ck"]
        }

        /**
         * Starts the Activity with application as its Context.
         */
        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(campaignKey: String) {
            queryParameters["ck"] = campaignKey
            startLivePlayerActivity()
        }

        /**
         * The referrer is stored before delegating, so it is in the map when the URL is built. A
         * null referrer leaves any existing entry untouched.
         */
        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(campaignKey: String, referrer: String?) {
            referrer?.also {
                queryParameters["referrer"] = referrer
            }
            this.play(campaignKey)
        }

        /**
         * Starts the Activity from the given context, but application must still be set.
         */
        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(context: Context, campaignKey: String) {
            queryParameters["ck"] = campaignKey
            startLivePlayerActivity(context)
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(context: Context, campaignKey: String, referrer: String?) {
            referrer?.also {
                queryParameters["referrer"] = referrer
            }
            this.play(context, campaignKey)
        }

        /**
         * Passes application, which the overload below checks first.
         */
        private fun startLivePlayerActivity() {
            startLivePlayerActivity(application)
        }

        /**
         * Requires application even when a context is given. If setPreviewTransitionAnimation left
         * a transition bundle, it launches with it and then clears it, so the bundle applies to
         * one launch only. With a null context nothing starts, but the options are still cleared.
         */
        private fun startLivePlayerActivity(context: Context?) {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            if (handler == null) {
                handler = object : IxmeRioHandler {}
            }

            if (activityOptionsCompatForPreviewTransitionAnimation == null) {
                context?.also {
                    val intent = videoViewIntent(context)
                    it.startActivity(intent)
                }
            } else{
                context?.also {
                    val intent = videoViewIntent(context)
                    val bndl = activityOptionsCompatForPreviewTransitionAnimation?.toBundle()
                    it.startActivity(intent, bndl)
                }

                activityOptionsCompatForPreviewTransitionAnimation = null
            }
        }

        /**
         * A null context counts as not running.
         */
        private fun isRunningPlayer(context: Context?): Boolean {
            return if (context == null) false else isRunningActivity(context, IxmeRioPlayerActivity::class.java.name)
        }

        /**
         * Compares class names against only the top activity of each of this app's own tasks
         * (ActivityManager.getAppTasks), so an activity lower in a task is not found. It returns
         * false below Android 6.0 (API 23), when there is no ActivityManager, or on any exception.
         */
        private fun isRunningActivity(context: Context, activityName: String): Boolean {
            val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.appTasks.forEach {
                        if (it.taskInfo != null && it.taskInfo.topActivity != null && it.taskInfo.topActivity!!.className == activityName) {
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                return false
            }
            return false
        }

        /**
         * Reuses the running player only when all five conditions hold: the campaign was joined,
         * the player is on top of a task, the map holds the same "ck",
         * keepWindowStateOnPlayExecuted is true, and status is PIP. Then a URL rebuilt from the
         * current map is posted to changeUserLiveData. In every other case it falls back to
         * play(campaignKey), which starts the Activity.
         */
        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(campaignKey: String, keepWindowStateOnPlayExecuted: Boolean) {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            // With no "ck" stored yet, the campaign counts as different.
            val isSameCampaign = queryParameters["ck"]?.let { it == campaignKey } ?: false

            if (isSuccessCampaignJoin && isRunningPlayer(application) && isSameCampaign && keepWindowStateOnPlayExecuted && status == Status.PIP) {
                Handler(Looper.getMainLooper()).post {
                    // The URL is built inside the posted block, so it reflects the map as it
                    // stands when the main thread runs the block. This build also consumes "_from"
                    // and "referrer".
                    changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
                }
            }else{
                this.play(campaignKey)
            }
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(campaignKey: String, keepWindowStateOnPlayExecuted: Boolean, referrer: String?) {
            referrer?.also {
                queryParameters["referrer"] = referrer
            }
            this.play(campaignKey, keepWindowStateOnPlayExecuted)
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean) {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            val isSameCampaign = queryParameters["ck"]?.let { it == campaignKey } ?: false

            if (isSuccessCampaignJoin && isRunningPlayer(application) && isSameCampaign && keepWindowStateOnPlayExecuted && status == Status.PIP) {
                Handler(Looper.getMainLooper()).post {
                    changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
                }
            } else{
                this.play(context, campaignKey)
            }
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean, referrer: String?) {
            referrer?.also {
                queryParameters["referrer"] = referrer
            }
            play(context, campaignKey, keepWindowStateOnPlayExecuted)
        }

        override fun play(context: Context, data: IxmeRioPlayerData) {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            val isSameCampaign = queryParameters["ck"]?.let { it == data.campaignKey } ?: false

            if (isSuccessCampaignJoin && isRunningPlayer(application) && isSameCampaign) {
                if (data.keepWindowStateOnPlayExecuted && status == Status.PIP) {
                    Handler(Looper.getMainLooper()).post {
                        changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
                    }

                } else{
                    queryParameters["ck"] = getCampaignKey()
                    startLivePlayerActivity(context)
                }
            } else {
                queryParameters["ck"] = data.campaignKey
                startLivePlayerActivity(context)
            }
        }

        /**
         * Returns the Intent without starting it. The URL, including the current "_from" and
         * "referrer", is fixed when this method is called, not when the Intent is used. Transition
         * options from setPreviewTransitionAnimation are not applied.
         */
        @Deprecated("Use `IxmeRio.intentPlay(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun intentPlay(context: Context, campaignKey: String): Intent {
            queryParameters["ck"] = campaignKey
            return videoViewIntent(context)
        }

        @Deprecated("Use `IxmeRio.intentPlay(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun intentPlay(context: Context, campaignKey: String, referrer: String?): Intent {
            referrer?.also {
                queryParameters["referrer"] = referrer
            }
            return intentPlay(context, campaignKey)
        }

        /**
         * Sets "ck", and "referrer" when data.referrer is non-null, before building the URL; a
         * null data.referrer adds nothing.
         */
        @JvmStatic
        override fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent {
            queryParameters["ck"] = data.campaignKey
            data.referrer?.also {
                queryParameters["referrer"] = it
            }
            return videoViewIntent(context)
        }

        /**
         * Posts true to closeLiveData on the main looper; without application, it only logs.
         */
        @JvmStatic
        override fun close() {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            Handler(Looper.getMainLooper()).post {
                closeLiveData.value = true
            }
        }

        /**
         * Must be called before the next URL build, because the build sends this value once and
         * then removes it.
         */
        internal fun setFromForAnalytics(from: IxmeRioAnalytics.From) {
            // Stored as the lowercased enum name under the root locale; for example, SDK_DIRECT
            // becomes "sdk_direct".
            queryParameters["_from"] = from.name.lowercase(Locale.ROOT)
        }

        /**
         * A null value keeps the key in the map without sending it. Unlike with removeParameter,
         * containsKey still sees the key, so addParameter("_from", null) blocks the SDK_DIRECT
         * default and no "_from" is sent. SDK keys such as "ck" can be overwritten here as well.
         */
        @JvmStatic
        override fun addParameter(key: String, value: String?) {
            queryParameters[key] = value
        }

        /**
         * Removing a key that IxmeRioCommon also holds lasts only until the next build copies the
         * non-null IxmeRioCommon value back.
         */
        @JvmStatic
        override fun removeParameter(key: String) {
            queryParameters.remove(key)
        }

        /**
         * Empties the whole map, including the access key, campaign key, token, user entries and
         * app version. The next build re-adds only the non-null IxmeRioCommon values, the
         * looked-up app version, "_from" and "version".
         */
        internal fun clearParameters() {
            queryParameters.clear()
        }

        /**
         * Restores the option defaults and disposes IxmeRioCommon. The query parameter map, the
         * endpoint and the listeners stay as they are.
         */
        internal fun resetOptions() {
            actionTypeOnHandleNavigation = ActionType.PIP
            pipRatio = IxmeRioPIPRatio.RATIO_9X16
            isKeepPlayVideoOnHeadphoneUnplugged = false
            isMuteVideoOnHeadphoneUnplugged = false
            isAutoResumeVideoOnCallEnded = true
            isEnterPipModeOnBackPressed = false
            isKeepAspectOnTabletPortrait = true
            isAutoCloseWhenAppDestroyed = true
            isMuteWhenPlayStart = false
            isMixAudio = true
            IxmeRioCommon.dispose()
            progressColor = 0
            animationImageDrawable = 0
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.\nIxmeRioPlayerData `keepWindowStateOnPlayExecuted` argument")
        @JvmStatic
        override fun fullSize() {
            if (status == Status.PIP) {
                startLivePlayerActivity()
            }
        }

        /**
         * Delegates to IxmeRioBasePreview.isShowing.
         */
        @JvmStatic
        override fun isShowingPreviewPopup(): Boolean = IxmeRioBasePreview.isShowing()

        /**
         * Does nothing while the player is on top of a task. Otherwise it packs the arguments into
         * an IxmeRioPreviewData and shows the popup.
         */
        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        @JvmStatic
        override fun showPreviewPopup(
            activity: Activity,
            accessKey: String,
            campaignKey: String,
            canTransition: Boolean,
            canVibrated: Boolean,
            useCloseButton: Boolean,
            position: IxmeRioPreviewPositionConfig
        ) {
            if (isRunningPlayer(activity)) return

            IxmeRioPreview.showPopup(
                activity,
                IxmeRioPreviewData(
                    activity, accessKey, campaignKey
                ).also {
                    it.canTransition = canTransition
                    it.canVibrated = canVibrated
                    it.useCloseButton = useCloseButton
                    it.position = position
                }
            )
        }

        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        @JvmStatic
        override fun showPreviewPopup(data: IxmeRioPreviewData) {
            if (isRunningPlayer(data.activity)) return
            if (data.activity?.isFinishing == true) return
            val activity = data.activity ?: return
            IxmeRioPreview.showPopup(activity, data)
        }

        /**
         * Returns when the player is on top of a task or the activity is finishing, so no popup is
         * attached to an Activity that is going away.
         */
        @JvmStatic
        override fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData) {
            if (isRunningPlayer(activity)) return
            if (activity.isFinishing) return

            IxmeRioPreview.showPopup(activity, data)
        }

        @JvmStatic
        override fun hidePreviewPopup() {
            IxmeRioPreview.hidePopup()
        }

        /**
         * Posts true to setPIPModeLiveData on the main looper; without application, it only logs.
         */
        @JvmStatic
        override fun startPictureInPicture() {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            Handler(Looper.getMainLooper()).post{
                setPIPModeLiveData.value = true
            }
        }

        /**
         * Posts true to setFullModeLiveData rather than false to setPIPModeLiveData, so PIP and
         * full-size requests travel on separate channels, each carrying true.
         */
        @JvmStatic
        override fun stopPictureInPicture() {
            if (application == null) {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }

            Handler(Looper.getMainLooper()).post{
                setFullModeLiveData.value = true
            }
        }

        /**
         * Both keys are written into the shared map and remain there for later launches. When
         * IxmeRioCommon.accessKey is set, buildIxmeRioUri replaces "ak" with that value instead
         * of this argument.
         */
        private fun makeLandingUrl(accessKey: String, campaignKey: String): String {
            queryParameters["ak"] = accessKey
            queryParameters["ck"] = campaignKey
            return buildIxmeRioUri().toString()
        }

        /**
         * Stores a non-null referrer, then returns the built URL string without launching
         * anything; that build consumes "_from" and "referrer".
         */
        internal fun makeLandingUrl(accessKey: String, campaignKey: String, referrer: String?): String {
            referrer?.also {
                queryParameters["referrer"] = referrer
            }
            return makeLandingUrl(accessKey = accessKey, campaignKey = campaignKey)
        }




        /**
         * Uses the "ck" currently in the map as the campaign key, which may be null.
         */
        @JvmStatic
        override fun log(name: String, feature: IxmeRioLog.Feature, parameter: Map<String, Any>?) {
            log(name, feature, getCampaignKey(), parameter)
        }

        /**
         * Does nothing, silently, without application or handler. Otherwise it wraps the event in
         * IxmeRioLog.Data and passes its JSON form to the handler's onReceivedCommand under the
         * command "EVENT_LOG", with application as the Context.
         */
        @JvmStatic
        override fun log(name: String, feature: IxmeRioLog.Feature, campaignKey: String?, parameter: Map<String, Any>?) {
            if (application == null) return

            if (handler != null) {
                val data = IxmeRioLog.Data(name, feature.text, campaignKey, parameter)
                handler?.onReceivedCommand(application ?: return, "EVENT_LOG", data.toJSONObject())
            }
        }
        private var logViewer: IxmeRioLogViewer? = null
        internal fun setLogViewer(logViewer: IxmeRioLogViewer?) {
            this.logViewer = logViewer
        }
        /**
         * Records entries only while a viewer is set through setLogViewer.
         */
        internal fun logInternal(type: IxmeRioLogType, message: String) {
            if (logViewer == null) return

            logViewer?.addLog(type, message)
        }


        /**
         * Counts the activities across this app's tasks, leaving out a task whose single activity
         * is the player. For example, tasks holding [player] and [main, detail] give 2, so it
         * returns true, while a lone player task gives 0 and false. It returns false below API 23,
         * when there is no ActivityManager, or on an exception.
         */
        private fun isAlive(context: Context?): Boolean {
            val am: ActivityManager? = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am == null) return false
            var taskSize = 0
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.appTasks.forEach {
                        if (it.taskInfo != null) {
                            if (it.taskInfo.numActivities == 1 && it.taskInfo.topActivity?.className == IxmeRioPlayerActivity::class.java.name) {
                                // a task holding only the player does not count
                            }else{
                                taskSize += it.taskInfo.numActivities
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                return false
            }

            return if (taskSize > 0) true else false
        }
    }

    /**
     * None is the starting value. Within this object, only PIP changes behaviour, in the play
     * reuse checks and in fullSize.
     */
    @Keep
    enum class Status{
        None,
        PIP,
        Full
    }

    /**
     * Passed to changedPlayerStatus, stored in the status LiveData, and written by name to the log
     * viewer.
     */
    @Keep
    enum class PlayerLifecycle{
        CREATED,
        CLOSING,
        DESTROYED
    }

    @Keep
    enum class CouponPopupResultAlertType{
        ALERT,
        TOAST
    }
    @Keep
    enum class CouponPopupStatus {
        SHOW,
        HIDE,
        KEEP
    }

    /**
     * PIP is both the starting value and the value resetOptions restores.
     */
    @Keep
    enum class ActionType {
        PIP,
        KEEP,
        CLOSE,
    }

    /**
     * Its single entry, NOT_SUPPORT_PIP, is the only type that setUiMessage and getUiMessage act
     * on.
     */
    @Keep
    @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
    enum class UiMessageType{
        NOT_SUPPORT_PIP,
    }

    /**
     * The read side of the API. The companion implements both this interface and Input, so one
     * object serves both.
     */
    @Keep
    interface Output {
        fun getStatus(): Status
        fun getPlayerStatusLiveData(): LiveData<IxmeRioPlayerStatus>
        fun isSuccessCampaignJoin(): Boolean
        fun getPIPRatio(): IxmeRioPIPRatio
        fun getActionTypeOnHandleNavigation(): ActionType
        fun getNextActionOnHandleNavigation(): ActionType
        fun isKeepAspectOnTabletPortrait(): Boolean
        fun isMuteWhenPlayStart(): Boolean
        fun isMixWithOthers(): Boolean
        fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean
        fun isMuteVideoOnHeadphoneUnplugged(): Boolean
        fun isAutoResumeVideoOnCallEnded(): Boolean
        fun isEnterPipModeOnBackPressed(): Boolean
        fun isAutoCloseWhenAppDestroyed(): Boolean
        fun isPlayerScreenCaptureEnabled(): Boolean
        fun isStatusBarTransparent(): Boolean
        fun isEnabledPictureInPictureMode(): Boolean
        fun getAuthToken(): String?
        fun getAppVersion(): String?
        fun getSDKVersion(): String
        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        fun getUiMessage(type: UiMessageType): String?

        fun isShowingPreviewPopup(): Boolean

        @Deprecated("Use `IxmeRio.intentPlay(context: Context, data: IxmeRioPlayerData)` instead.")
        fun intentPlay(context: Context, campaignKey: String): Intent

        @Deprecated("Use `IxmeRio.intentPlay(context: Context, data: IxmeRioPlayerData)` instead.")
        fun intentPlay(context: Context, campaignKey: String, referrer: String?): Intent

        fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent
    }

    /**
     * The write and command side of the API. Default argument values declared here apply to the
     * companion's overrides, because overriding functions cannot declare their own.
     */
    @Keep
    interface Input {
        @Deprecated("Not used.")
        fun init(app: Application)

        @Deprecated(
            message = "Use `IxmeRio.setAccessKey(accessKey: String)` instead.",
            replaceWith = ReplaceWith("IxmeRio.setAccessKey(accessKey: String)")
        )
        fun configure(accessKey: String)
        fun setAccessKey(accessKey: String)
        fun setCampaignKey(campaignKey: String)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(campaignKey: String)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(campaignKey: String, referrer: String?)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String, referrer: String?)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(campaignKey: String, keepWindowStateOnPlayExecuted: Boolean)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(campaignKey: String, keepWindowStateOnPlayExecuted: Boolean, referrer: String?)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean)

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean, referrer: String?)

        fun play(context: Context, data: IxmeRioPlayerData)
        fun close()

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.\nIxmeRioPlayerData `keepWindowStateOnPlayExecuted` argument")
        fun fullSize()

        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        fun showPreviewPopup(
            activity: Activity,
            accessKey: String,
            campaignKey: String,
            canTransition: Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = false,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
        )

        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        fun showPreviewPopup(data: IxmeRioPreviewData)

        fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)
        fun hidePreviewPopup()
        fun startPictureInPicture()
        fun stopPictureInPicture()
        fun setUser(user: IxmeRioUser?)
        fun setAuthToken(authToken: String)
        fun resetUser()
        @Deprecated("Use `IxmeRio.setUtmSource(utmSource: String?)` instead.")
        fun setAdId(adId: String?)
        fun setUtmSource(utmSource: String?)
        fun setUtmMedium(utmMedium: String?)
        fun setUtmCampaign(utmCampaign: String?)
        fun setUtmContent(utmContent: String?)
        fun setShareScheme(shareSchemeUrl: String?)
        fun setEndpoint(endpoint: String?)
        fun setPIPRatio(pipRatio: IxmeRioPIPRatio)
        fun setActionTypeOnHandleNavigation(type: ActionType)
        fun setNextActionOnHandleNavigation(type: ActionType)
        fun setKeepAspectOnTabletPortrait(isKeep: Boolean)
        fun setMuteWhenPlayStart(isMuted: Boolean)
        fun setMixWithOthers(isMixAudio: Boolean)
        fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMute: Boolean)
        fun setAutoResumeVideoOnCallEnded(isAutoResume: Boolean)
        @Deprecated("Use `IxmeRio.setLoadingAnimation(@DrawableRes drawableRes: Int)` instead.")
        fun setLoadingProgressColor(hexColor: String?)
        fun setLoadingProgressColor(@ColorInt colorInt: Int)
        fun setLoadingAnimation(@DrawableRes drawableRes: Int)
        fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean)
        fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean)

        fun setUsingLocalLanding(isUsed: Boolean)

        fun setPlayerScreenCaptureEnabled(isEnabled: Boolean)
        fun setStatusBarTransparent(isEnabled: Boolean)
        fun setEnabledPictureInPictureMode(isEnabled: Boolean)
        fun setSoundFocusHandling(listener: OnAudioFocusListener?)

        fun mute()
        fun unmute()

        fun showShareDialog(intent: Intent)
        fun showShareDialog(url: String)

        fun setChatViewTypeface(typeface: Typeface?)

        @Deprecated(
            message = "Use `IxmeRioCommon.setTextTypeface(typeface: Typeface?)` instead.",
            replaceWith = ReplaceWith("IxmeRioCommon.setTextTypeface(typeface: Typeface?)")
        )
        fun setChatViewTypeface(inputBoxTypeface: Typeface?, sendButtonTypeface: Typeface?)
        fun setAppVersion(appVersion: String)
        fun setPreviewTransitionAnimation(activity: Activity, preview: IxmeRioPreview?)
        fun sendCommandMessage(
            command: String?,
            payload: String?
        )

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

        /**
         * In Kotlin, parameter defaults to null when it is omitted, in both log overloads.
         */
        fun log(name: String, feature: IxmeRioLog.Feature, parameter: Map<String, Any>? = null)
        fun log(name: String, feature: IxmeRioLog.Feature, campaignKey: String?, parameter: Map<String, Any>? = null)
    }

}
