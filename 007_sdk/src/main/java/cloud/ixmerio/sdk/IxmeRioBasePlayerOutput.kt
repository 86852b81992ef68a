/*
 * Declares read-only player state for SDK users: current mode, fragment manager, observable
 * status, campaign join result, configured options, version strings and preview visibility. @Keep
 * stops shrinkers from removing or renaming it.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
interface IxmeRioBasePlayerOutput {
    val status: cloud.ixmerio.sdk.IxmeRioPlayerMode
    val playerFragmentManager: androidx.fragment.app.FragmentManager?
    val playerStatusLiveData: androidx.lifecycle.LiveData<cloud.ixmerio.sdk.IxmeRioPlayerStatus?>
    val isSuccessCampaignJoin: Boolean
    fun getPIPRatio(): cloud.ixmerio.sdk.IxmeRioPIPRatio
    fun getActionTypeOnHandleNavigation(): cloud.ixmerio.sdk.IxmeRioPlayerActionType
    fun getNextActionOnHandleNavigation(): cloud.ixmerio.sdk.IxmeRioPlayerActionType
    /**
     * Accepts a null context.
     */
    fun isRunningPlayer(context: android.content.Context?): Boolean
    fun isMuteWhenPlayStart(): Boolean
    fun isMixWithOthers(): Boolean
    fun isEnterPipModeOnBackPressed(): Boolean
    fun isAutoCloseWhenAppDestroyed(): Boolean
    fun isPlayerScreenCaptureEnabled(): Boolean
    fun isVisibleStatusBar(): Boolean
    fun isEnabledPictureInPictureMode(): Boolean
    val appVersion: String?
    val sDKVersion: String
    fun intentPlay(context: android.content.Context, data: cloud.ixmerio.sdk.IxmeRioPlayerData): android.content.Intent
    val isShowingPreviewPopup: Boolean
}
