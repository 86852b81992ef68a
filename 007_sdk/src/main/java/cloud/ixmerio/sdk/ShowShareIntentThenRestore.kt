/*
 * Starts the share intent and brings the web view back after a 1 ms pause unless
 * picture-in-picture is active. After 100 ms more it resets the shared lock to false.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

suspend fun showShareIntentThenRestore(
    playerActivity: IxmeRioBasePlayerActivity,
    activity: IxmeRioBasePlayerActivity,
    lock: AtomicBoolean,
    shareIntent: Intent
) {
    activity.startActivity(shareIntent)
    delay(1)
    if (!playerActivity.isPipMode) {
        playerActivity.showWebView()
    }
    delay(100)
    lock.set(false)
}
