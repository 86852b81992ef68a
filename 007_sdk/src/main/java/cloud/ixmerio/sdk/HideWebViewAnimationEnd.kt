/*
 * Makes the player's web view invisible while it keeps its layout space.
 */
package cloud.ixmerio.sdk

import android.view.View

suspend fun hideWebViewAnimationEnd(
    activity: IxmeRioBasePlayerActivity
) {
    activity.webView.visibility = View.INVISIBLE
}
