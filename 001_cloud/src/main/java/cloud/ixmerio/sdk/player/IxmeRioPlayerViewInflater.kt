/*
 * Inflates the vertical player layout into the player view. Callers invoke it as a function.
 */
package cloud.ixmerio.sdk.player

import android.content.Context
import android.view.View
import cloud.ixmerio.sdk.webrtc.R

internal class IxmeRioPlayerViewInflater(
    private val context: Context,
    private val playerView: IxmeRioPlayerView
) : () -> View {
    override fun invoke(): View {
        // With a non-null root, View.inflate attaches the layout and returns playerView itself.
        return View.inflate(context, R.layout.view_vertical_player_ixmerio, playerView)
    }
}
