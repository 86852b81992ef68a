package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

private class PreviewViewFactory(
    private val context: Context,
    private val ixmeRioPreview: IxmeRioPreview,
) : () -> View {
    /**
     * With ixmeRioPreview as the root, the layout is attached to it and the root is returned.
     */
    override fun invoke(): View =
        View.inflate(context, R.layout.view_player_preview_ixmerio, ixmeRioPreview)
}
