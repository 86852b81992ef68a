/*
 * Keeps an in-app picture-in-picture preview following the app's foreground Activity by listening
 * to Application lifecycle callbacks. When a non-player Activity starts or resumes, it becomes
 * both the current and the last host Activity, and an attach is posted to the main handler. That
 * attach waits for the decor view to be laid out, then checks the attach state and the dismissal
 * state before calling IxmeRio.showInAppPip at the saved position. hide, pause and stop save the
 * preview coordinates and remove the popup. A user dismissal blocks automatic attaches until show,
 * showOnActivity or an active player Activity lifts the block.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.extension.isValid
import java.lang.ref.WeakReference

internal object IxmeRioGlobalPreviewManager : Application.ActivityLifecycleCallbacks {

    /**
     * Idle allows automatic attaches and Attached records a shown popup. DetachedByUser blocks
     * automatic attaches until resumeAutoAttach returns the state to Idle. markAttachStateIdle
     * only leaves Attached, so it never undoes a user dismissal.
     */
    private enum class InAppPipAttachState {
        Idle,
        Attached,
        DetachedByUser
    }

    /**
     * Saved preview coordinates, plus the campaign key current when they were saved; the state
     * only counts as a saved position when both coordinates are set.
     */
    @Keep
    data class PreviewState(
        val positionX: Int? = null,
        val positionY: Int? = null,
        val campaignKey: String? = null
    ) {
        fun isValid(): Boolean {
            return positionX != null && positionY != null
        }

        /**
         * Returns null unless both coordinates are present; for example (120, 340) becomes (120f,
         * 340f).
         */
        fun toFloatPair(): Pair<Float, Float>? {
            val x = positionX ?: return null
            val y = positionY ?: return null
            return x.toFloat() to y.toFloat()
        }
    }

    /**
     * Attach and hide work is posted to this main-looper handler, so it runs on the UI thread in
     * the order it was posted.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards registerIfNeeded so these callbacks are registered at most once for this singleton.
     */
    private var registered = false
    private var application: Application? = null
    private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * Never holds the player Activity. It survives player sessions, so showOnActivity and
     * getTargetActivity can return the preview to the host behind the player.
     */
    private var lastNonPlayerActivityRef: WeakReference<Activity>? = null
    private var attachState = InAppPipAttachState.Idle

    // PiP 수동 끔 상태: 이 Activity에서는 자동 재부착 금지
    private data class DismissalState(
        val activityRef: WeakReference<Activity>? = null,
        val bySwipeOut: Boolean = false
    ) {
        /**
         * A swipe-out dismissal blocks every Activity; otherwise only the recorded Activity is
         * blocked.
         */
        fun shouldBlockAttach(activity: Activity): Boolean {
            return bySwipeOut || (activityRef?.get() == activity)
        }

        fun reset() = DismissalState()
    }

    /**
     * handleActivityPaused treats a non-null activityRef here as a recorded dismissal and then
     * skips its save-and-hide step.
     */
    private var dismissalState = DismissalState()

    // 프리뷰 위치 저장 (경량)
    private var previewState = PreviewState()

    // 부착 예약 작업
    private var pendingAttachRunnable: Runnable? = null

    private fun resetDismissalState() {
        dismissalState = dismissalState.reset()
    }

    private fun updatePosition(x: Int, y: Int) {
        val campaignKey = IxmeRio.previewOptions?.campaignKey
        previewState = previewState.copy(positionX = x, positionY = y, campaignKey = campaignKey)
    }

    fun registerIfNeeded(application: Application) {
        if (registered) return
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
        registered = true
    }

    /**
     * 현재 Activity에 PiP를 다시 표시
     *
     * attachState를 복원하여 자동 재부착을 허용합니다.
     */
    fun show() {
        resumeAutoAttach()
        resetDismissalState()

        // With no current Activity, or with the player current, nothing attaches now; the next
        // start or resume of a host schedules the attach.
        val activity = getCurrentActivity() ?: return
        if (activity !is IxmeRioPlayerActivity) {
            attachToActivity(activity)
        }
    }

    /**
     * 주어진 Activity(또는 최근의 유효한 Activity)에 PiP를 표시
     */
    fun showOnActivity(activity: Activity) {
        resumeAutoAttach()
        registerIfNeeded(activity.application)

        // The last valid host wins over the passed Activity, so a call made from the player
        // targets the host behind it; the chosen Activity also becomes current.
        val targetActivity = getLastNonPlayerActivity()?.takeIf { it.isValid() } ?: activity
        currentActivityRef = WeakReference(targetActivity)

        if (targetActivity !is IxmeRioPlayerActivity) {
            attachToActivity(targetActivity)
        }
    }

    fun getSavedPosition(): PreviewState? {
        // Null after clearSavedPosition, after a user dismissal, or before any positive position
        // was saved.
        return previewState.takeIf { it.isValid() }
    }

    fun clearSavedPosition() {
        previewState = PreviewState()
    }

    /**
     * Clears the saved PiP position and the transition bitmap for a campaign change.
     */
    fun resetForCampaignChange() {
        clearSavedPosition()
        IxmeRio.clearInAppPipTransitionBitmap()
        IxmeRio.setSuccessCampaignJoin(false)
    }

    /**
     * PiP를 숨김
     *
     * @param shouldDelete
     *   true: 사용자가 닫음 - 위치 초기화, 자동 재부착 중지, 전환 비트맵 제거
     *   false: 현재 위치를 저장하고 숨김
     */
    fun hide(shouldDelete: Boolean) {
        // Temporary hides keep the position so the popup reappears there; a deletion skips the
        // save because handleDismissal wipes the position.
        if (!shouldDelete) saveCurrentPosition()
        handleDismissal(shouldDelete)

        cancelPendingAttachment()
        // The removal runs later on the main thread. A deletion leaves attachState as
        // DetachedByUser, while a temporary hide moves Attached to Idle.
        mainHandler.post {
            removePreviewView(!shouldDelete)
            if (shouldDelete) {
                IxmeRio.clearInAppPipTransitionBitmap()
                return@post
            }
            markAttachStateIdle()
        }
    }

    private fun handleDismissal(isDismissedByUser: Boolean) {
        if (isDismissedByUser) {
            suspendAutoAttach()
            resetPreviewPosition()
            // With bySwipeOut true, shouldBlockAttach refuses every Activity until
            // resetDismissalState runs.
            dismissalState = DismissalState(activityRef = currentActivityRef, bySwipeOut = true)
        } else {
            // A temporary hide blocks automatic re-attach only to the recorded current Activity.
            dismissalState = DismissalState(activityRef = currentActivityRef, bySwipeOut = false)
            markAttachStateIdle()
        }
    }

    /**
     * Clears both the saved state and the shared preview coordinates, and drops the pending
     * initial position. Zero coordinates then mean no position, because saveCurrentPosition
     * ignores them.
     */
    private fun resetPreviewPosition() {
        previewState = PreviewState()
        IxmeRioBasePreview.positionX = 0
        IxmeRioBasePreview.positionY = 0
        IxmeRioBasePreview.setNextInitialPosition(null, null)
    }

    /**
     * PiP 부착 예약
     */
    private fun attachToActivity(activity: Activity) {
        // The player never hosts the preview. Reaching it clears the dismissal block so the host
        // can take the preview back later.
        if (activity is IxmeRioPlayerActivity) {
            resetDismissalState()
            return
        }

        val decorView = activity.window?.decorView ?: return

        // Only one scheduled attach exists at a time; start and resume both schedule one, and the
        // later call replaces the earlier.
        cancelPendingAttachment()

        val activityRef = WeakReference(activity)
        val attach = createAttachRunnable(activityRef)
        pendingAttachRunnable = attach

        // View가 준비되었는지 확인
        if (decorView.width != 0 && decorView.height != 0) {
            mainHandler.post(attach)
        } else {
            waitForLayout(decorView, activityRef, attach)
        }
    }

    private fun createAttachRunnable(activityRef: WeakReference<Activity>): Runnable {
        // The checks run when the runnable runs, because the Activity may have become invalid or
        // the user may have dismissed the preview after scheduling. Giving up on an invalid or
        // blocked Activity clears the pending slot.
        return Runnable {
            val activity = activityRef.get() ?: return@Runnable
            if (!activity.isValid()) {
                pendingAttachRunnable = null
                return@Runnable
            }

            if (!canAttach(activity)) {
                pendingAttachRunnable = null
                return@Runnable
            }

            executeAttachment(activity)
        }
    }

    private fun canAttach(activity: Activity): Boolean =
        canAutoAttach() && !dismissalState.shouldBlockAttach(activity)

    private fun executeAttachment(activity: Activity) {
        // No attach is made while the preview is turning fullscreen. The pending slot is cleared
        // and nothing is retried from here.
        if (IxmeRioBasePreview.isTransitioningToFullscreen()) {
            pendingAttachRunnable = null
            return
        }

        // Hands the saved coordinates, which may be null, to the base preview so the new popup
        // opens at the last saved spot.
        IxmeRioBasePreview.setNextInitialPosition(previewState.positionX, previewState.positionY)
        IxmeRio.showInAppPip(activity)
        attachState = InAppPipAttachState.Attached
        pendingAttachRunnable = null
    }

    private fun waitForLayout(
        decorView: View,
        activityRef: WeakReference<Activity>,
        attachRunnable: Runnable
    ) {
        // The listener holds the decor view only weakly and removes itself through that reference.
        val decorViewRef = WeakReference(decorView)

        decorView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself, so it fires once. The attach is dropped if the
                    // Activity became invalid or the attach was cancelled in the meantime.
                    decorViewRef.get()?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    if (activityRef.get().isValid() && pendingAttachRunnable === attachRunnable) {
                        mainHandler.post(attachRunnable)
                    }
                }
            }
        )
    }

    private fun cancelPendingAttachment() {
        pendingAttachRunnable?.let {
            // removeCallbacks only drops a runnable already posted. A layout listener still
            // waiting is stopped by its identity check against pendingAttachRunnable.
            mainHandler.removeCallbacks(it)
            pendingAttachRunnable = null
        }
    }

    private fun removePreviewView(saveBeforeHide: Boolean = true) {
        if (saveBeforeHide) saveCurrentPosition()
        IxmeRioPreview.hidePopup()
    }

    /**
     * Only strictly positive coordinates replace the saved ones; for example (0, 500) leaves the
     * previous save in place.
     */
    private fun saveCurrentPosition() {
        val currentX = IxmeRioBasePreview.positionX
        val currentY = IxmeRioBasePreview.positionY

        if (currentX > 0 && currentY > 0) {
            updatePosition(currentX, currentY)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /**
     * Start and resume both activate the Activity; the second call cancels the first pending
     * attach and schedules a new one.
     */
    override fun onActivityStarted(activity: Activity) {
        onActivityActivated(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // 전환 중 터치를 막아 둔 Activity의 터치 복원
        if (activity == IxmeRioBasePreview.activityWithNotTouchableForTransition) {
            activity.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            IxmeRioBasePreview.clearActivityWithNotTouchableForTransition()
        }

        // Runs before onActivityActivated updates the references, so it only matches an Activity
        // that was already current, as set in onActivityStarted.
        handleResumeAttachment(activity)

        onActivityActivated(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Pauses of any other Activity are ignored, for example an outgoing Activity after a new
        // one has already started.
        if (currentActivityRef?.get() != activity) return

        handleActivityPaused(activity)
    }

    private fun handleResumeAttachment(activity: Activity) {
        if (!shouldAttachOnResume(activity)) return

        // The gating happens before posting, through shouldAttachOnResume. At run time only the
        // fullscreen transition is checked, and this runnable is not tracked in
        // pendingAttachRunnable.
        mainHandler.post {
            if (IxmeRioBasePreview.isTransitioningToFullscreen()) {
                return@post
            }

            IxmeRioBasePreview.setNextInitialPosition(previewState.positionX, previewState.positionY)
            IxmeRio.showInAppPip(activity)
            attachState = InAppPipAttachState.Attached
        }
    }

    /**
     * All four must hold: the SDK is in InAppPIP status, the Activity is current, the Activity is
     * not the player, and the user has not detached the preview.
     */
    private fun shouldAttachOnResume(activity: Activity): Boolean =
        IxmeRio.status == IxmeRio.Status.InAppPIP &&
            currentActivityRef?.get() == activity &&
            activity !is IxmeRioPlayerActivity &&
            canAutoAttach()

    private fun handleActivityPaused(activity: Activity) {
        // 닫힘 상태가 기록되지 않은 경우에만 위치 저장 및 팝업 숨김
        if (dismissalState.activityRef == null) {
            // The status is read before the position is saved and the popup is hidden.
            val isPIP = IxmeRio.status == IxmeRio.Status.InAppPIP
            saveCurrentPosition()

            // The popup stays during a configuration change and during a fullscreen transition;
            // otherwise leaving the Activity removes it.
            if (isPIP &&
                !activity.isChangingConfigurations &&
                !IxmeRioBasePreview.isTransitioningToFullscreen()
            ) {
                IxmeRio.hidePreviewPopup()
            }
        }

        // 구성 변경이 아닌 경우에만 참조 제거
        if (!activity.isChangingConfigurations) {
            // During a configuration change the reference is kept; the recreated instance replaces
            // it when it starts.
            currentActivityRef = null
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {
        // Stops of the player, or stops during a configuration change, are ignored. Otherwise
        // references to this Activity are cleared, and Attached becomes Idle so the next host
        // start attaches again.
        if (activity !is IxmeRioPlayerActivity && !activity.isChangingConfigurations) {
            if (lastNonPlayerActivityRef?.get() == activity) {
                lastNonPlayerActivityRef = null
            }
            if (currentActivityRef?.get() == activity) {
                currentActivityRef = null
            }

            markAttachStateIdle()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only clears a reference that still points to this destroyed instance.
        when (currentActivityRef?.get()) {
            activity -> currentActivityRef = null
        }
        when (lastNonPlayerActivityRef?.get()) {
            activity -> {
                if (activity !is IxmeRioPlayerActivity) {
                    lastNonPlayerActivityRef = null
                }
            }
        }
    }

    fun getTargetActivity(): Activity? {
        return getLastNonPlayerActivity()?.takeIf { it.isValid() }
    }

    /**
     * 최근 host Activity가 유효하고 window에 부착되어 있는지 확인합니다.
     */
    internal fun hasActiveHostActivity(): Boolean {
        val activity = lastNonPlayerActivityRef?.get() ?: return false
        // Valid alone is not enough: the decor view must also be attached to a window.
        return activity.isValid() && activity.window?.decorView?.isAttachedToWindow == true
    }

    /**
     * Activity가 activated 상태가 되면 호출됩니다.
     * (onStart, onResume 시점)
     */
    private fun onActivityActivated(activity: Activity) {
        // Activating the player clears both the dismissal block and DetachedByUser, so the preview
        // auto-attaches to the host after the player closes.
        if (activity is IxmeRioPlayerActivity) {
            resetDismissalState()
            resumeAutoAttach()
            return
        }

        updateActivityReferences(activity)

        scheduleAttachmentToCurrentActivity(activity)
    }

    private fun updateActivityReferences(activity: Activity) {
        val activityRef = WeakReference(activity)
        currentActivityRef = activityRef
        lastNonPlayerActivityRef = activityRef
    }

    private fun scheduleAttachmentToCurrentActivity(activity: Activity) {
        // The current Activity is checked again when the post runs, so if another Activity became
        // current first, nothing attaches to the stale one.
        mainHandler.post {
            if (currentActivityRef?.get() == activity) {
                attachToActivity(activity)
            }
        }
    }

    /**
     * Lets a host attach immediately instead of waiting for a lifecycle callback; the player is
     * ignored.
     */
    internal fun registerHostActivity(activity: Activity) {
        if (activity is IxmeRioPlayerActivity) return
        updateActivityReferences(activity)
        attachToActivity(activity)
    }

    private fun getCurrentActivity() = currentActivityRef?.get()
    private fun getLastNonPlayerActivity() = lastNonPlayerActivityRef?.get()

    private fun suspendAutoAttach() {
        attachState = InAppPipAttachState.DetachedByUser
    }

    private fun resumeAutoAttach() {
        if (attachState == InAppPipAttachState.DetachedByUser) {
            attachState = InAppPipAttachState.Idle
        }
    }

    private fun markAttachStateIdle() {
        if (attachState == InAppPipAttachState.Attached) {
            attachState = InAppPipAttachState.Idle
        }
    }

    /**
     * Idle and Attached both allow automatic attaches.
     */
    private fun canAutoAttach() = attachState != InAppPipAttachState.DetachedByUser
}
