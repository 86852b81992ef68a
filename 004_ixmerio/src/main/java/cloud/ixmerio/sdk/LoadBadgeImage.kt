/*
 * Loads a badge image into an ImageView and, if loading succeeds, marks the preview's live badge
 * READY; any thrown Exception is logged and not rethrown.
 */
package cloud.ixmerio.sdk

import android.widget.ImageView
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.extension.loadBadgeImageSuspend
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus

internal suspend fun IxmeRioPreview.loadBadgeImage(
    imageView: ImageView,
    url: String,
    width: Int,
    height: Int
) {
    try {
        val loaded = imageView.loadBadgeImageSuspend(url, width, height)
        // A false result leaves the badge visibility unchanged.
        if(loaded) {
            setLiveBadgeVisibility(IxmeRioPlayerCampaignStatus.READY)
        }
    } catch (e: Exception) {
        e.errorIxmeRioLog()
    }
}
