/*
 * Looks up the right dim overlay in the activity's layout; each call repeats the findViewById
 * lookup.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.editor.R

internal class RightDimFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> View {
    override fun invoke(): View =
        activity.findViewById(R.id.rightDim)
}
