/*
 * Passes a share URL to the registered handler and logs it, then shows the web view again. After
 * 100 ms it clears the caller's lock, so a new share can start.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.logger.IxmeRioLogType

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

internal suspend fun showWebViewAfterShare(
    activity: IxmeRioPlayerActivity,
    lock: AtomicBoolean,
    shareActivity: IxmeRioPlayerActivity,
    url: String
) {
    IxmeRio.handler?.handleShare(shareActivity, url)
    IxmeRio.logInternal(IxmeRioLogType.CALLBACK, "handleShare >> url=${url}")
    delay(1L)
    activity.showWebView()
    delay(100L)
    lock.set(false)
}
