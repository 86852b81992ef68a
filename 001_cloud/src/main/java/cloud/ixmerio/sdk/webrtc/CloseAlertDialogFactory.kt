/*
 * Builds the confirmation dialog shown when closing the streamer. Confirm ends the campaign
 * through the view model, dismisses the dialog and finishes the activity, while cancel only
 * dismisses the dialog. Each invoke creates a new dialog with its own localized texts, button
 * colors and background drawables.
 */
package cloud.ixmerio.sdk.webrtc

import android.graphics.Color
import android.view.View

import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog

internal class CloseAlertDialogFactory(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): () -> IxmeRioCommonDialog {
    override fun invoke(): IxmeRioCommonDialog {
        val dialog = IxmeRioCommonDialog(activity)
        dialog.titleView.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_title)
        dialog.contentView.text = activity.getString(R.string.ixmerio_dirdct_webrtc_stream_alert_content)
        dialog.confirmButton.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_confirm)
        dialog.cancelButton.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_cancel)
        dialog.confirmButton.setTextColor(Color.WHITE)
        dialog.cancelButton.setTextColor(Color.parseColor("#3665F3"))
        dialog.confirmButton.setBackgroundResource(R.drawable.ic_webrtc_rect_e0103a_radius_25dp_ixmerio)
        dialog.cancelButton.setBackgroundResource(R.drawable.ic_webrtc_stroke_3665f3_radius_25dp_shoplive)
        dialog.confirmButton.setOnClickListener {
            confirmClick(activity, dialog, it)
        }
        dialog.cancelButton.setOnClickListener {
            cancelClick(dialog, it)
        }
        // Back presses and outside taps cannot dismiss the dialog, so the user has to choose one
        // of the two buttons.
        dialog.setCancelable(false)
        return dialog
    }
    private fun confirmClick(
        activity: IxmeRioWebRTCDirectStreamerActivity,
        dialog: IxmeRioCommonDialog,
        v: View?
    ) {
        // The campaign is ended first, while the activity is still alive, and only then is the
        // dialog dismissed and the activity finished.
        activity.viewModel.endCampaign(activity)
        dialog.dismiss()
        activity.finish()
    }
    /**
     * Cancel leaves the campaign and the activity untouched.
     */
    private fun cancelClick(dialog: IxmeRioCommonDialog, v: View?) {
        dialog.dismiss()
    }
}
