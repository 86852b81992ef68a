/*
 * Finds the leftDim view in the editor activity's layout again on each call.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import cloud.ixmerio.sdk.R

internal class LeftDimProvider(private val activity: IxmeRioVideoEditorActivity) :
    () -> View {
    override fun invoke(): View {
        return activity.findViewById(R.id.leftDim)
    }
}
