package cloud.ixmerio.sdk

import kotlinx.coroutines.delay

// Hands the share data to the handler, then restores the web view and releases the lock.
suspend fun shareSheetInlined(activity: cloud.ixmerio.sdk.IxmeRioBasePlayerActivity, lock: java.util.concurrent.atomic.AtomicBoolean, shareActivity: cloud.ixmerio.sdk.IxmeRioBasePlayerActivity, data: cloud.ixmerio.sdk.IxmeRioPlayerShareData) {
    // With no handler set the share is skipped, but the web view is still restored and the lock
    // released.
    IxmeRioBasePlayer.handler?.handleShare(shareActivity, data)
    IxmeRioBasePlayer.logInternal("IxmeRioLogType.CALLBACK", "handleShare >> $data")
    delay(1L)
    if (!activity.isPipMode) {
        activity.showWebView()
    }
    delay(100L)
    // Released last, about 101 ms after the share, so a second share cannot start mid-restore.
    lock.set(false)
}
