/*
 * Finds the buttonSingleContainer view by id on each call, and gives null if it is absent.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.R

internal class ButtonSingleContainerProvider(private val activity: IxmeRioVideoEditorActivity) : () -> View? {
    override operator fun invoke(): View? {
        return activity.findViewById(R.id.buttonSingleContainer)
    }
}
