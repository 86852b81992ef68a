/*
 * Makes the activity's web view visible whenever this suspend function is invoked.
 */
package cloud.ixmerio.sdk

import android.view.View

class ShowWebViewAnimationStart internal constructor(private val activity: VideoViewActivity) {

    suspend operator fun invoke() {
        activity.webView.visibility = View.VISIBLE
    }
}
