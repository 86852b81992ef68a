/*
 * Looks up the single-button container in the activity on every invocation, after the content view
 * exists.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import cloud.ixmerio.sdk.editor.R

internal class ButtonSingleContainerProvider(private val activity: IxmeRioVideoEditorActivity) : () -> View {
    override fun invoke(): View {
        return activity.findViewById(R.id.buttonSingleContainer)
    }
}
