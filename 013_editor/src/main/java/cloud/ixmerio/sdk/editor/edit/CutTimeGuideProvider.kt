/*
 * Looks up the cut time guide view in the activity on every invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import cloud.ixmerio.sdk.editor.R

internal class CutTimeGuideProvider(private val activity: IxmeRioVideoEditorActivity) : () -> View {
    override fun invoke(): View {
        return activity.findViewById(R.id.cutTimeGuide)
    }
}
