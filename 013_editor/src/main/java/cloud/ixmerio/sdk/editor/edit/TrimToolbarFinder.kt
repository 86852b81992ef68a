/*
 * Looks up the trim toolbar view in the activity's layout; each call repeats the findViewById
 * lookup.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.editor.R

internal class TrimToolbarFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> View {
    override fun invoke(): View =
        activity.findViewById(R.id.videoEditorTrimToolbar)
}
