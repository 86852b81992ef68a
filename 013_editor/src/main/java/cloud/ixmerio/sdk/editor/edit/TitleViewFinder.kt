/*
 * Looks up the title TextView in the activity's layout; each call repeats the findViewById lookup.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.TextView

import cloud.ixmerio.sdk.editor.R

internal class TitleViewFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> TextView {
    override fun invoke(): TextView =
        activity.findViewById(R.id.videoEditorTitleView)
}
