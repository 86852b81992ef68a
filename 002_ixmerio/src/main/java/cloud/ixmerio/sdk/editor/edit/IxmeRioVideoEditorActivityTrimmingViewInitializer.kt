/*
 * Finds the trimming container view by id in the layout the activity has already inflated.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.R

internal class IxmeRioVideoEditorActivityTrimmingViewInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> View {
    override fun invoke() = activity.findViewById<View>(R.id.videoEditorTrimmingContainer)
}
