package cloud.ixmerio.sdk.permission

import androidx.annotation.Keep

/**
 * The permissions [IxmeRioPermissionManager.request] can ask for.
 */
@Keep
enum class IxmeRioPermissionType {
    /** "Draw over other apps" (SYSTEM_ALERT_WINDOW), granted on the system settings screen. */
    DRAW_OVERLAY
}
