package cloud.ixmerio.sdk

import kotlinx.coroutines.delay

// Runs the share callback, then restores the web view and releases the lock.
suspend fun shareSheet(activity: cloud.ixmerio.sdk.IxmeRioBasePlayerActivity, lock: java.util.concurrent.atomic.AtomicBoolean, callback: Function0<kotlin.Unit>) {
    callback()
    delay(1L)
    if (!activity.isPipMode) {
        activity.showWebView()
    }
    delay(100L)
    // Cleared only after both delays, so the lock stays held about 101 ms past the callback.
    lock.set(false)
}
