/*
 * Declares the configuration and control surface of the player: setters for keys, endpoint, UI and
 * audio options, plus calls that play, close, preview, enter or leave picture-in-picture, mute,
 * share, manage a dialog fragment and send events. The @Keep annotation stops code shrinkers from
 * removing or renaming the interface and its members. Matching getters for several of these
 * settings appear in IxmeRioBasePlayerOutput.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
interface IxmeRioBasePlayerInput {
    fun setAccessKey(accessKey: String)
    fun setCampaignKey(campaignKey: String)
    fun onError(context: android.content.Context, error: cloud.ixmerio.sdk.common.IxmeRioCommonError)
    fun play(context: android.content.Context, data: cloud.ixmerio.sdk.IxmeRioPlayerData)
    fun close()
    fun showPreview(activity: android.app.Activity, data: cloud.ixmerio.sdk.IxmeRioPlayerPreviewData)
    fun hidePreview()
    fun startPictureInPicture()
    fun stopPictureInPicture()
    /**
     * Takes a nullable URL string, so null is an accepted argument here and for the endpoint
     * below.
     */
    fun setShareScheme(shareSchemeUrl: String?)
    fun setEndpoint(endpoint: String?)
    fun setPIPRatio(pipRatio: cloud.ixmerio.sdk.IxmeRioPIPRatio)
    fun setActionTypeOnHandleNavigation(type: cloud.ixmerio.sdk.IxmeRioPlayerActionType)
    fun setNextActionOnHandleNavigation(type: cloud.ixmerio.sdk.IxmeRioPlayerActionType)
    fun setMuteWhenPlayStart(isMuted: Boolean)
    fun setMixWithOthers(isMixAudio: Boolean)
    fun setLoadingProgressColor(@androidx.annotation.ColorInt colorInt: Int)
    fun setSystemBarColor(data: cloud.ixmerio.sdk.IxmeRioPlayerSystemBarColorData)
    fun setLoadingAnimation(@androidx.annotation.DrawableRes drawableRes: Int)
    fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean)
    fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean)
    fun setUsingLocalLanding(isUsed: Boolean)
    fun setPlayerScreenCaptureEnabled(isEnabled: Boolean)
    fun setResizeMode(resizeMode: cloud.ixmerio.sdk.common.IxmeRioResizeMode)
    fun setVisibleStatusBar(isVisible: Boolean)
    fun setEnabledPictureInPictureMode(isEnabled: Boolean)
    fun setSoundFocusHandling(listener: cloud.ixmerio.sdk.OnAudioFocusListener?)
    fun mute()
    fun unmute()
    /**
     * Overloaded: the share dialog can be shown from a prepared Intent or from a URL string.
     */
    fun showShareDialog(intent: android.content.Intent)
    fun showShareDialog(url: String)
    fun setChatViewTypeface(typeface: android.graphics.Typeface?)
    fun setAppVersion(appVersion: String)
    fun setPreviewTransitionAnimation(activity: android.app.Activity, view: android.view.View?)
    fun sendCommandMessage(command: String?, payload: Map<String, Any?>)
    fun addParameter(key: String, value: String?)
    fun removeParameter(key: String)
    fun showDialogFragment(dialogFragment: androidx.fragment.app.DialogFragment?)
    /**
     * A no-argument overload beside the one taking a nullable DialogFragment.
     */
    fun showDialogFragment()
    fun hideDialogFragment()
    fun closeDialogFragment()
    fun setHandler(handler: cloud.ixmerio.sdk.IxmeRioPlayerHandler)
    /**
     * The parameter map defaults to null, so callers may omit it; the overload below adds a
     * nullable campaign key.
     */
    fun sendEvent(context: android.content.Context, name: String, feature: cloud.ixmerio.sdk.IxmeRioLog.Feature, parameter: Map<String, Any?>? = null)
    fun sendEvent(context: android.content.Context, name: String, feature: cloud.ixmerio.sdk.IxmeRioLog.Feature, campaignKey: String?, parameter: Map<String, Any?>? = null)
}
