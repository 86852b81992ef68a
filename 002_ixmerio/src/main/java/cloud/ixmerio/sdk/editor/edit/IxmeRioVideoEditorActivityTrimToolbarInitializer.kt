/*
 * Finds the trim toolbar view by id in the activity's inflated layout.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.R

internal class IxmeRioVideoEditorActivityTrimToolbarInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> View {
    override fun invoke() = activity.findViewById<View>(R.id.videoEditorTrimToolbar)
}
