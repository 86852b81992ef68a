/*
 * Waits one second, then hides the player view; cancelling during the wait skips the hide.
 */
package cloud.ixmerio.sdk

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun IxmeRioPreview.hidePlayerAfterDelay() {
    delay(1000)
    playerView.visibility = View.GONE
}
