/*
 * Looks up the text view with the next button id in the activity's views each time it is invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.TextView
import cloud.ixmerio.sdk.editor.R

internal class EncodingButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> TextView {
    override fun invoke(): TextView {
        return activity.findViewById(R.id.nextButton)
    }
}
