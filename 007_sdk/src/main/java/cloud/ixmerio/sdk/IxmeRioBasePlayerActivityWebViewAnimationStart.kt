/*
 * Only shows the activity's web view by making it visible.
 */
package cloud.ixmerio.sdk

import android.view.View

fun IxmeRioBasePlayerActivity.webViewAnimationStart() {
    webView.visibility = View.VISIBLE
}
