/*
 * Returns the left dim overlay view, found by id in the activity on each call.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import cloud.ixmerio.sdk.editor.R

internal class LeftDimProvider(private val activity: IxmeRioVideoEditorActivity) : () -> View {
    override fun invoke(): View {
        return activity.findViewById(R.id.leftDim)
    }

}
