package cloud.ixmerio.sdk.permission

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.annotation.Keep

import java.util.concurrent.ConcurrentHashMap

@Keep
object IxmeRioPermissionManager {

    data class PendingRequest(
        val callbacks: MutableList<(Boolean) -> Unit>,
        val previousPermissionState: Boolean,
        var wasPaused: Boolean = false,
    )

    /**
     * Keyed by Activity instance; an entry lives until that activity resumes with a result or is
     * destroyed.
     */
    internal val pendingCallbacks = ConcurrentHashMap<Activity, PendingRequest>()
    private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 오버레이 권한이 있는지 확인하고, 없으면 권한 설정 화면을 시작합니다.
     * 이미 권한이 있거나, 이미 요청이 진행 중이거나, 권한 설정 화면을 시작한 경우 true를 리턴합니다.
     * 권한 설정 화면을 시작하지 못한 경우 false를 리턴합니다.
     * @param activity 권한을 요청할 activity
     * @param type 권한 타입
     * @param onResult 권한 설정 화면을 시작한 경우 설정이 완료되어 Activity가 재개되면 호출되며, 이미 권한이 있으면 즉시 호출
     */
    @JvmStatic
    @JvmOverloads
    fun request(activity:Activity, type:IxmeRioPermissionType, onResult: ((Boolean) -> Unit)? = null) = when(type){
        IxmeRioPermissionType.DRAW_OVERLAY -> {
            if (hasOverlayPermission(activity)) {
                onResult?.invoke(true)
                true
            } else {
                // 이미 pending 상태이면 콜백만 추가 (이중 등록 방지)
                val existing = pendingCallbacks[activity]
                // A request is already waiting for this activity, so queue the callback and do not
                // open the settings screen again.
                if (existing != null) {
                    onResult?.let { existing.callbacks.add(it) }
                    true
                } else {
                    // Without a callback nothing is tracked; the settings screen still opens.
                    if (onResult != null) {
                        registerActivityLifecycleCallbacks(activity.application)
                        // Stored as false because this branch is reached only while the permission
                        // is missing.
                        pendingCallbacks[activity] = PendingRequest(
                            callbacks = mutableListOf(onResult),
                            previousPermissionState = false,
                        )
                    }
                    // Returns false only when the settings screen could not be started.
                    requestOverlayPermission(activity)
                }
            }
        }
    }

    /**
     * 권한이 있는지 확인합니다.
     */
    @JvmStatic
    fun hasOverlayPermission(activity: Activity): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(activity)
        } else {
            // Before API 23 overlay permission is granted at install time, so it is treated as
            // held.
            true
        }
    }

    private fun requestOverlayPermission(activity: Activity): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasOverlayPermission(activity)) {
                true
            } else {
                try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.packageName)
                    )
                    activity.startActivity(intent)
                    true
                } catch (e: Exception) {
                    false
                }
            }
        } else {
            true
        }
    }

    private fun registerActivityLifecycleCallbacks(application: Application) {
        // Registered at most once for the whole process.
        if (activityLifecycleCallbacks != null) return
        val callbacks = PermissionActivityCallbacks()
        activityLifecycleCallbacks = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)
    }
}
