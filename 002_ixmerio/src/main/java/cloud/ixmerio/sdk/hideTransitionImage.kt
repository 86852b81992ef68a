/*
 * Hides the transition image with GONE so it takes no layout space.
 */
package cloud.ixmerio.sdk

import android.view.View

internal fun VideoViewActivity.hideTransitionImage() {
    transitionImageView.visibility = View.GONE
}
