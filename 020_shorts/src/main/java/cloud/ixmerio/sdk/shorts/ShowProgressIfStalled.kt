/*
 * Waits one second, then shows the progress bar if playback hasn't moved past zero.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View

import kotlinx.coroutines.delay

internal suspend fun showProgressIfStalled(holder: IxmeRioShortformAdapter.BasePlayerViewHolder) {
    delay(1000)
    if (holder.currentPosition <= 0) holder.progressBar?.visibility = View.VISIBLE
}
