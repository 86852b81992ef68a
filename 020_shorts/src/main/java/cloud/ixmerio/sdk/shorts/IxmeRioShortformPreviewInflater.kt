/*
 * Inflates the preview layout into the preview itself. Because the root is not null, the views are
 * attached to it and the returned View is the preview.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.view.View

class IxmeRioShortformPreviewInflater(private val context: Context, private val preview: IxmeRioShortformPreview): () -> View {
    override fun invoke(): View {
        return View.inflate(context, R.layout.view_short_form_preview_ixmerio, preview)
    }
}
