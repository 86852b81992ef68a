/*
 * Returns the text view for the cut seconds label, found by id on each call.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.TextView
import cloud.ixmerio.sdk.editor.R

internal class CutSecondTextProvider(private val activity: IxmeRioVideoEditorActivity) : () -> TextView {
    override fun invoke(): TextView {
        return activity.findViewById(R.id.videoEditorCutSecondText)
    }

}
