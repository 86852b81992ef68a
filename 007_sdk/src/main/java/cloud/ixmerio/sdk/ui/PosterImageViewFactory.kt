/*
 * Inflates the poster image layout into owner each time it is invoked.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.view.View

import cloud.ixmerio.sdk.R

internal class PosterImageViewFactory(
    private val context: Context,
    private val owner: IxmeRioPlayerBackgroundWebView,
) : () -> View {
    override fun invoke(): View {
        // Because owner is passed as the root, the layout is attached to it and owner is returned,
        // not the new child.
        return View.inflate(context, R.layout.view_player_webview_poster_image_ixmerio, owner)
    }
}
