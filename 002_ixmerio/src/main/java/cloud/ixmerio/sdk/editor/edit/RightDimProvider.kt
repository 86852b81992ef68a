/*
 * Supplies the right-hand dim view by looking it up on each invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import cloud.ixmerio.sdk.R

internal class RightDimProvider(private val activity: IxmeRioVideoEditorActivity): () -> View {
    override fun invoke(): View = activity.findViewById(R.id.rightDim)
}
