/*
 * Builds a new yes/no dialog on every call that asks whether to cancel the upload. Its title and
 * button labels come from string resources. Pressing Yes stops the activity's encoding progress
 * view, asks the view model to cancel encoding, and then closes the dialog. The caller must show
 * the returned dialog.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog
import cloud.ixmerio.sdk.editor.R

internal class EncodingCancelDialogProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioCommonDialog {
    override fun invoke(): IxmeRioCommonDialog {
        val dialog = IxmeRioCommonDialog(activity)
        dialog.titleView.text = activity.getString(R.string.editor_modal_cancel_upload_ixmerio)
        // Only the title carries the question, so the content area is hidden.
        dialog.contentView.visibility = View.GONE
        dialog.confirmButton.text = activity.getString(R.string.editor_yes_ixmerio)
        dialog.confirmButton.setOnClickListener {
            // Both the progress view and the view model are cancelled before the dialog is
            // dismissed.
            activity.encodingProgressView.cancel()
            activity.viewModel.cancelEncoding()
            dialog.dismiss()
        }
        dialog.cancelButton.text = activity.getString(R.string.editor_no_ixmerio)
        // No only closes the dialog and leaves encoding running.
        dialog.cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        return dialog
    }

}
