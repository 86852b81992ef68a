/*
 * Runs the share callback, shows the web view, then clears the lock about 100 ms later.
 */
package cloud.ixmerio.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal suspend fun VideoViewActivity.runShareSheetCallback(callback: () -> Unit,lock:AtomicBoolean){
    callback()
    delay(1)
    showWebView()
    delay(100)
    lock.set(false)
}
