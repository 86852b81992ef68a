package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Internal, not exposed as public API.
 *
 * Inflates the preview layout into the given preview.
 */
internal class PreviewViewFactory(
    private val context: Context,
    private val preview: IxmeRioPlayerPreview
): () -> View {
    override fun invoke(): View {
        // The preview is passed as the parent, so the layout is attached to it and the preview
        // itself is returned.
        return ConstraintLayout.inflate(context, R.layout.view_player_preview_ixmerio, preview)
    }

}
