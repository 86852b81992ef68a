/*
 * Finds the editor's title TextView by id, which works only once the activity's content view is
 * set.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.TextView

import cloud.ixmerio.sdk.R

internal class IxmeRioVideoEditorActivityTitleViewInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> TextView {
    override fun invoke() = activity.findViewById<TextView>(R.id.videoEditorTitleView)
}
