/*
 * Exposes the player SDK's public entry points as one companion object that holds no state of its
 * own and forwards each call. Playback requests go to IxmeRioWebRTCPlayer, preview popups to
 * IxmeRioPlayerPreview, and settings, state queries, dialogs and events to IxmeRioBasePlayer. Only
 * showPreview adds logic: it checks that no player is running and the activity is not finishing,
 * then shows the popup. A tap on the popup builds player data from the preview data and starts
 * playback with the preview's session id.
 */
package cloud.ixmerio.sdk.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import cloud.ixmerio.sdk.OnAudioFocusListener
import cloud.ixmerio.sdk.IxmeRioBasePlayer
import cloud.ixmerio.sdk.IxmeRioBasePlayerInput
import cloud.ixmerio.sdk.IxmeRioBasePlayerOutput
import cloud.ixmerio.sdk.IxmeRioLog.Feature
import cloud.ixmerio.sdk.IxmeRioPIPRatio
import cloud.ixmerio.sdk.IxmeRioPlayerActionType
import cloud.ixmerio.sdk.IxmeRioPlayerData
import cloud.ixmerio.sdk.IxmeRioPlayerHandler
import cloud.ixmerio.sdk.IxmeRioPlayerMode
import cloud.ixmerio.sdk.IxmeRioPlayerPreview
import cloud.ixmerio.sdk.IxmeRioPlayerPreviewData
import cloud.ixmerio.sdk.IxmeRioPlayerStatus
import cloud.ixmerio.sdk.IxmeRioPlayerSystemBarColorData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayer

/**
 * The androidx Keep annotation stops code shrinking from removing this class, so external callers
 * can still reach it.
 */
@Keep
class IxmeRioPlayer {
    /**
     * The companion is named INSTANCE, so Java callers reach these members as
     * IxmeRioPlayer.INSTANCE. Playback goes to IxmeRioWebRTCPlayer; everything else goes to
     * IxmeRioBasePlayer.
     */
    companion object INSTANCE : IxmeRioBasePlayerInput, IxmeRioBasePlayerOutput {
        /**
         * Keys are handed to IxmeRioBasePlayer unchanged; no checks happen here.
         */
        override fun setAccessKey(accessKey: String) = IxmeRioBasePlayer.setAccessKey(accessKey)
        override fun setCampaignKey(campaignKey: String) = IxmeRioBasePlayer.setCampaignKey(campaignKey)
        override fun onError(context: Context, error: IxmeRioCommonError) = IxmeRioBasePlayer.onError(context, error)

        /**
         * Unlike the preview path, this play call passes no session id, so playback here starts
         * without one taken from a preview.
         */
        override fun play(context: Context, data: IxmeRioPlayerData) = IxmeRioWebRTCPlayer.play(context, data)
        /**
         * Returns the Intent built by the WebRTC player and does not start it, so the caller
         * chooses when to launch it.
         */
        override fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent = IxmeRioWebRTCPlayer.intentPlay(context, data)
        /**
         * Closing is handled by IxmeRioBasePlayer, not by the WebRTC player that handled play.
         */
        override fun close() = IxmeRioBasePlayer.close()

        override fun showPreview(activity: Activity, data: IxmeRioPlayerPreviewData) {
            // If a player is already running for this activity, the method returns before any
            // popup is created, so a preview never opens over a running player.
            if (IxmeRioBasePlayer.isRunningPlayer(activity)) return
            // A finishing activity is skipped because it could not host the popup.
            if (activity.isFinishing) return

            // Tapping the preview starts the full player, reusing the preview's session
            IxmeRioPlayerPreview.showPopup(activity, data) { ixmeRioPlayerPreview ->
                val playerData = IxmeRioPlayerData(data.campaignKey).apply {
                    // Only campaignKey and referrer are copied from the preview data; every other
                    // field of the new IxmeRioPlayerData keeps its default.
                    referrer = data.referrer
                }

                // This overload takes the preview's ixmerioSessionId, tying the full playback to
                // the session the preview already opened.
                IxmeRioWebRTCPlayer.play(
                    activity,
                    playerData,
                    ixmeRioPlayerPreview.ixmerioSessionId
                )
            }

        }
        /**
         * Hiding goes to the preview component directly, the same one showPreview used.
         */
        override fun hidePreview() = IxmeRioPlayerPreview.hidePopup()

        override fun startPictureInPicture() = IxmeRioBasePlayer.startPictureInPicture()
        override fun stopPictureInPicture() = IxmeRioBasePlayer.stopPictureInPicture()
        /**
         * Both setters accept null and pass it through unchanged.
         */
        override fun setShareScheme(shareSchemeUrl: String?) = IxmeRioBasePlayer.setShareScheme(shareSchemeUrl)
        override fun setEndpoint(endpoint: String?) = IxmeRioBasePlayer.setEndpoint(endpoint)
        override fun setPIPRatio(pipRatio: IxmeRioPIPRatio) {
            IxmeRioBasePlayer.setPIPRatio(pipRatio)
        }
        override fun getPIPRatio(): IxmeRioPIPRatio = IxmeRioBasePlayer.getPIPRatio()
        /**
         * Two separate action types are stored for navigation handling, the current one and the
         * next one, each with its own getter.
         */
        override fun setActionTypeOnHandleNavigation(type: IxmeRioPlayerActionType) {
            IxmeRioBasePlayer.setActionTypeOnHandleNavigation(type)
        }
        override fun getActionTypeOnHandleNavigation(): IxmeRioPlayerActionType = IxmeRioBasePlayer.getActionTypeOnHandleNavigation()

        override fun setNextActionOnHandleNavigation(type: IxmeRioPlayerActionType) {
            IxmeRioBasePlayer.setNextActionOnHandleNavigation(type)
        }
        override fun getNextActionOnHandleNavigation(): IxmeRioPlayerActionType = IxmeRioBasePlayer.getNextActionOnHandleNavigation()


        /**
         * This setting affects only the start of playback; mute() and unmute() below change the
         * audio of the current player.
         */
        override fun setMuteWhenPlayStart(isMuted: Boolean) = IxmeRioBasePlayer.setMuteWhenPlayStart(isMuted)
        override fun isMuteWhenPlayStart(): Boolean = IxmeRioBasePlayer.isMuteWhenPlayStart()

        override fun setMixWithOthers(isMixAudio: Boolean) = IxmeRioBasePlayer.setMixWithOthers(isMixAudio)
        override fun isMixWithOthers(): Boolean = IxmeRioBasePlayer.isMixWithOthers()
        /**
         * Takes a packed color Int, whereas setLoadingAnimation takes a drawable resource id.
         */
        override fun setLoadingProgressColor(colorInt: Int) {
            IxmeRioBasePlayer.setLoadingProgressColor(colorInt)
        }

        override fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData) {
            IxmeRioBasePlayer.setSystemBarColor(data)
        }

        override fun setLoadingAnimation(drawableRes: Int) {
            IxmeRioBasePlayer.setLoadingAnimation(drawableRes)
        }


        /**
         * Each setter here writes shared state in IxmeRioBasePlayer, so a value set once applies
         * to every later play() and preview.
         */
        override fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean) = IxmeRioBasePlayer.setEnterPipModeOnBackPressed(isEnterPipMode)
        override fun isEnterPipModeOnBackPressed(): Boolean = IxmeRioBasePlayer.isEnterPipModeOnBackPressed()
        override fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean) = IxmeRioBasePlayer.setAutoCloseWhenAppDestroyed(isAutoClosed)
        override fun isAutoCloseWhenAppDestroyed(): Boolean = IxmeRioBasePlayer.isAutoCloseWhenAppDestroyed()
        override fun setUsingLocalLanding(isUsed: Boolean) = IxmeRioBasePlayer.setUsingLocalLanding(isUsed)
        override fun setPlayerScreenCaptureEnabled(isEnabled: Boolean) = IxmeRioBasePlayer.setPlayerScreenCaptureEnabled(isEnabled)
        override fun isPlayerScreenCaptureEnabled(): Boolean = IxmeRioBasePlayer.isPlayerScreenCaptureEnabled()
        override fun setResizeMode(resizeMode: IxmeRioResizeMode) {
            IxmeRioBasePlayer.setResizeMode(resizeMode)
        }

        override fun setVisibleStatusBar(isVisible: Boolean) = IxmeRioBasePlayer.setVisibleStatusBar(isVisible)
        override fun isVisibleStatusBar(): Boolean = IxmeRioBasePlayer.isVisibleStatusBar()

        override fun setEnabledPictureInPictureMode(isEnabled: Boolean) = IxmeRioBasePlayer.setEnabledPictureInPictureMode(isEnabled)
        override fun isEnabledPictureInPictureMode(): Boolean = IxmeRioBasePlayer.isEnabledPictureInPictureMode()

        /**
         * The listener is nullable, and null is forwarded as-is.
         */
        override fun setSoundFocusHandling(listener: OnAudioFocusListener?) = IxmeRioBasePlayer.setSoundFocusHandling(listener)
        override fun mute() = IxmeRioBasePlayer.mute()

        override fun unmute() = IxmeRioBasePlayer.unmute()
        /**
         * Two overloads: one shares through a ready-made Intent, the other from a URL string.
         */
        override fun showShareDialog(intent: Intent) = IxmeRioBasePlayer.showShareDialog(intent)

        override fun showShareDialog(url: String) = IxmeRioBasePlayer.showShareDialog(url)
        override fun setChatViewTypeface(typeface: Typeface?) = IxmeRioBasePlayer.setChatViewTypeface(typeface)

        /**
         * Every read goes through IxmeRioBasePlayer, so callers always see its current value,
         * never a cached copy.
         */
        override val status: IxmeRioPlayerMode
            get() = IxmeRioBasePlayer.status
        /**
         * Nullable, so callers must handle the case where IxmeRioBasePlayer reports no fragment
         * manager.
         */
        override val playerFragmentManager: FragmentManager?
            get() = IxmeRioBasePlayer.playerFragmentManager
        /**
         * Emitted values may be null, so observers must handle a null status.
         */
        override val playerStatusLiveData: LiveData<IxmeRioPlayerStatus?>
            get() = IxmeRioBasePlayer.playerStatusLiveData

        override val isSuccessCampaignJoin: Boolean
            get() = IxmeRioBasePlayer.isSuccessCampaignJoin

        override val appVersion: String?
            get() = IxmeRioBasePlayer.appVersion

        /**
         * Backed by a function call, so getSDKVersion runs on every read.
         */
        override val sDKVersion: String
            get() = IxmeRioBasePlayer.getSDKVersion()
        override val isShowingPreviewPopup: Boolean
            get() = IxmeRioBasePlayer.isShowingPreviewPopup

        override fun setAppVersion(appVersion: String) = IxmeRioBasePlayer.setAppVersion(appVersion)

        /**
         * A null view is passed through as-is to IxmeRioBasePlayer.
         */
        override fun setPreviewTransitionAnimation(activity: Activity, view: View?) = IxmeRioBasePlayer.setPreviewTransitionAnimation(activity, view)

        /**
         * The command may be null; the payload map is required, but its values may be null.
         */
        override fun sendCommandMessage(command: String?, payload: Map<String, Any?>) = IxmeRioBasePlayer.sendCommandMessage(command, payload)

        /**
         * A null value is forwarded; removing a key goes through a separate call.
         */
        override fun addParameter(key: String, value: String?) = IxmeRioBasePlayer.addParameter(key, value)

        override fun removeParameter(key: String) = IxmeRioBasePlayer.removeParameter(key)

        /**
         * The no-argument overload below shows a dialog without a fragment from the caller, while
         * this one accepts a nullable fragment.
         */
        override fun showDialogFragment(dialogFragment: DialogFragment?) = IxmeRioBasePlayer.showDialogFragment(dialogFragment)

        override fun showDialogFragment() = IxmeRioBasePlayer.showDialogFragment()

        /**
         * Hide and close are separate calls on IxmeRioBasePlayer.
         */
        override fun hideDialogFragment() = IxmeRioBasePlayer.hideDialogFragment()

        override fun closeDialogFragment() = IxmeRioBasePlayer.closeDialogFragment()
        override fun setHandler(handler: IxmeRioPlayerHandler) = IxmeRioBasePlayer.setHandler(handler)
        /**
         * Accepts a null context and forwards it; showPreview calls the same base method with its
         * activity.
         */
        override fun isRunningPlayer(context: Context?) = IxmeRioBasePlayer.isRunningPlayer(context)
        /**
         * This overload sends no campaign key, while the next one lets the caller pass one, which
         * may be null.
         */
        override fun sendEvent(context: Context, name: String, feature: Feature, parameter: Map<String, Any?>?) = IxmeRioBasePlayer.sendEvent(context, name, feature, parameter)

        override fun sendEvent(context: Context, name: String, feature: Feature, campaignKey: String?, parameter: Map<String, Any?>?) = IxmeRioBasePlayer.sendEvent(context, name, feature, campaignKey, parameter)

    }
}
