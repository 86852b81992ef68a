/*
 * Supplies the activity's root ConstraintLayout by looking it up on each invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R

internal class ParentViewProvider(private val activity: IxmeRioVideoEditorActivity): () -> ConstraintLayout {
    override fun invoke(): ConstraintLayout = activity.findViewById(R.id.parent)
}
