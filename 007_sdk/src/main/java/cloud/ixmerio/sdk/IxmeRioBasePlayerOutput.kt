package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
interface IxmeRioBasePlayerOutput {
    fun getStatus(): cloud.ixmerio.sdk.IxmeRioPlayerMode
    fun getPlayerFragmentManager(): androidx.fragment.app.FragmentManager?
    fun getPlayerStatusLiveData(): androidx.lifecycle.LiveData<cloud.ixmerio.sdk.IxmeRioPlayerStatus>
    fun isSuccessCampaignJoin(): Boolean
    fun getPIPRatio(): cloud.ixmerio.sdk.IxmeRioPIPRatio
    fun getActionTypeOnHandleNavigation(): cloud.ixmerio.sdk.IxmeRioPlayerActionType
    fun getNextActionOnHandleNavigation(): cloud.ixmerio.sdk.IxmeRioPlayerActionType
    /**
     * The context is nullable, so implementations must answer without one.
     */
    fun isRunningPlayer(context: android.content.Context?): Boolean
    fun isMuteWhenPlayStart(): Boolean
    fun isMixWithOthers(): Boolean
    fun isEnterPipModeOnBackPressed(): Boolean
    fun isAutoCloseWhenAppDestroyed(): Boolean
    fun isPlayerScreenCaptureEnabled(): Boolean
    fun isVisibleStatusBar(): Boolean
    fun isEnabledPictureInPictureMode(): Boolean
    fun getAppVersion(): String?
    fun getSDKVersion(): String
    /**
     * Returns an Intent rather than a result, leaving how it is started to the caller.
     */
    fun intentPlay(context: android.content.Context, data: cloud.ixmerio.sdk.IxmeRioPlayerData): android.content.Intent
    fun isShowingPreviewPopup(): Boolean
}
