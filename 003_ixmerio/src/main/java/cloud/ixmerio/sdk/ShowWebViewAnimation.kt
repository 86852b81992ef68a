/*
 * Makes the activity's web view visible again, reversing hideWebView.
 */
package cloud.ixmerio.sdk

import android.view.View

internal fun VideoViewActivity.showWebViewOnAnimationStart() {
    webView.visibility = View.VISIBLE
}
