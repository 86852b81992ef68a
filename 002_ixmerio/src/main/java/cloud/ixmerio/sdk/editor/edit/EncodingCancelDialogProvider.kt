/*
 * Builds a new confirmation dialog on each call, with the cancel-upload title, hidden content and
 * yes/no buttons. Yes stops encoding and closes the dialog, while no only closes it.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog

internal class EncodingCancelDialogProvider(private val activity: IxmeRioVideoEditorActivity) :
    () -> IxmeRioCommonDialog {
    override operator fun invoke(): IxmeRioCommonDialog {
        return IxmeRioCommonDialog(activity).apply {
            titleView.text = activity.getString(R.string.editor_modal_cancel_upload_ixmerio)
            contentView.visibility = View.GONE
            confirmButton.text = activity.getString(R.string.editor_yes_ixmerio)
            // The progress view is cancelled before the view model's encoding, and then the dialog
            // dismisses itself.
            confirmButton.setOnClickListener {
                activity.encodingProgressView.cancel()
                activity.viewModel.cancelEncoding()
                dismiss()
            }
            cancelButton.text = activity.getString(R.string.editor_no_ixmerio)
            cancelButton.setOnClickListener {
                dismiss()
            }
        }
    }
}
