/*
 * Shows a share dialog for the URL and, unless picture-in-picture is active, brings the web view
 * back after a 1 ms pause. After a further 100 ms it clears the caller's lock flag.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.extension.showShareDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

suspend fun showShareDialogThenRestore(
    playerActivity: IxmeRioBasePlayerActivity,
    activity: IxmeRioBasePlayerActivity,
    lock: AtomicBoolean,
    url: String
) {
    activity.showShareDialog(url)
    delay(1)
    if (!playerActivity.isPipMode) {
        playerActivity.showWebView()
    }
    delay(100)
    lock.set(false)
}
