/*
 * Wraps layout inflation as a callable bound to a context and owner view.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.view.View

import cloud.ixmerio.sdk.R

private class IxmeRioWebViewPosterImageViewViewInflater(
    private val context: Context,
    private val owner: IxmeRioWebViewPosterImageView
) : () -> View {
    override fun invoke(): View {
        // Owner as root attaches the layout and is returned.
        return View.inflate(context, R.layout.view_player_webview_poster_image_ixmerio, owner)
    }
}
