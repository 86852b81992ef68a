/*
 * Looks up the nextButton TextView by id on each call, and returns null if the layout lacks it.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.TextView

import cloud.ixmerio.sdk.R

internal class EncodingButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> TextView? {
    override operator fun invoke(): TextView? {
        return activity.findViewById(R.id.nextButton)
    }
}
