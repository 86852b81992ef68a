/*
 * Launches the share intent, shows the web view after a 1 ms pause, and clears the lock 100 ms
 * after that.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal suspend fun VideoViewActivity.startShareIntent(shareIntent: Intent, lock: AtomicBoolean) {
    startActivity(shareIntent)
    delay(1)
    showWebView()
    delay(100)
    lock.set(false)
}
