/*
 * Looks up the encoding progress view in the activity's views whenever invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView

internal class EncodingProgressViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioEditorProgressView {
    override fun invoke(): IxmeRioEditorProgressView {
        // The view found under this id must be a IxmeRioEditorProgressView, or the cast fails.
        return activity.findViewById(R.id.encodingProgress)
    }
}
