/*
 * Starts the share intent, waits 1 ms, shows the web view, then clears the supplied lock 100 ms
 * later.
 */
package cloud.ixmerio.sdk

import android.content.Intent

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

internal suspend fun VideoViewActivity.showShareSheetThenRestore(
    shareIntent: Intent,
    isErrorStateLock: AtomicBoolean
) {
    startActivity(shareIntent)
    delay(1)
    showWebView()
    delay(100)
    isErrorStateLock.set(false)
}
