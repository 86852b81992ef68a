/*
 * Supplies the preview's content on demand by inflating the preview layout into the preview
 * itself, which View.inflate then returns as the root.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

private class IxmeRioPreviewViewFactory(
    private val context: Context,
    private val preview: IxmeRioPreview,
) : () -> View {
    override fun invoke(): View {
        return View.inflate(context, R.layout.view_player_preview_ixmerio, preview)
    }
}
