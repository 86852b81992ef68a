/*
 * Looks up the cutTimeGuide view by id on each call, and returns null if the layout lacks it.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.R

internal class CutTimeGuideProvider(private val activity: IxmeRioVideoEditorActivity) : () -> View? {
    override operator fun invoke(): View? {
        return activity.findViewById(R.id.cutTimeGuide)
    }
}
