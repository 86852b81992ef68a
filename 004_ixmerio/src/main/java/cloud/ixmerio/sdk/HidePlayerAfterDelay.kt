/*
 * Waits one second, then removes the preview's player view from layout.
 */
package cloud.ixmerio.sdk

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun IxmeRioPreview.hidePlayerAfterDelay(){
    delay(1000L)
    playerView.visibility = View.GONE
}
