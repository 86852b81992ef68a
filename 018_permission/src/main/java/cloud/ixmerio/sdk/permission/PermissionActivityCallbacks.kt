/*
 * Delivers the result of an overlay permission request once the requesting activity returns. Pause
 * marks its pending entry; resume rechecks the permission and, if the activity was paused or the
 * permission changed, removes the entry and posts every queued callback to the main thread;
 * destruction drops the entry without calling callbacks.
 */
package cloud.ixmerio.sdk.permission

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Activity 라이프사이클을 추적하여 권한 설정 화면에서 복귀 시
 * 등록된 콜백을 호출하는 lifecycle callbacks 구현
 */
class PermissionActivityCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        val pendingRequest = IxmeRioPermissionManager.pendingCallbacks[activity] ?: return

        val currentPermissionState = IxmeRioPermissionManager.run {
            hasOverlayPermission(activity)
        }

        // A resume with no prior pause and unchanged permission (false stored, false now) fires
        // nothing and keeps the entry.
        val shouldTrigger = pendingRequest.wasPaused || pendingRequest.previousPermissionState != currentPermissionState
        if (shouldTrigger) {
            // 콜백이 한 번만 호출되도록 먼저 pendingCallbacks에서 제거한 뒤 호출
            val callbacks = pendingRequest.callbacks.toList()
            // Removing before posting means a later resume finds no entry, so these callbacks run
            // at most once.
            IxmeRioPermissionManager.pendingCallbacks.remove(activity)

            // mainHandler를 통해 메인 스레드에서 콜백 호출
            IxmeRioPermissionManager.mainHandler.post {
                callbacks.forEach { it.invoke(currentPermissionState) }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        IxmeRioPermissionManager.pendingCallbacks[activity]?.let {
            it.wasPaused = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        IxmeRioPermissionManager.pendingCallbacks.remove(activity)
    }
}
