/*
 * Hides the activity's web view while keeping its layout space reserved.
 */
package cloud.ixmerio.sdk

import android.view.View

internal fun VideoViewActivity.hideWebView() {
    webView.visibility = View.INVISIBLE
}
