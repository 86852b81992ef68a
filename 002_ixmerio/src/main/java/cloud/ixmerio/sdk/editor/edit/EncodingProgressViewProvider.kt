package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView

/**
 * Cast to IxmeRioEditorProgressView on return; null when encodingProgress is absent from the
 * layout.
 */
internal class EncodingProgressViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioEditorProgressView? {
    override operator fun invoke(): IxmeRioEditorProgressView? {
        return activity.findViewById(R.id.encodingProgress)
    }
}
