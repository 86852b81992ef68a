/*
 * Looks up the range seek bar's FrameLayout container in the activity's layout; each call repeats
 * the findViewById lookup.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.FrameLayout

import cloud.ixmerio.sdk.editor.R

internal class RangeSeekbarContainerFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> FrameLayout {
    override fun invoke(): FrameLayout =
        activity.findViewById(R.id.videoEditorRangeSeekBarContainer)
}
