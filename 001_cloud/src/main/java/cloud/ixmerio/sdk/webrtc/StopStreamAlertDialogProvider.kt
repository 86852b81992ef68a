/*
 * Builds the alert dialog that asks the user whether to end the stream, filling its texts from
 * string resources and giving its two buttons fixed colors and backgrounds. Confirm calls
 * readyFailed on the view model, the same call StopStreamTask.endStream makes, and then closes the
 * dialog. Cancel releases the activity's stream lock and closes the dialog. Since the dialog is
 * not cancellable, one of the two buttons has to close it.
 */
package cloud.ixmerio.sdk.webrtc

import android.graphics.Color
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog

internal class StopStreamAlertDialogProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioCommonDialog {
    override fun invoke(): IxmeRioCommonDialog {
        return IxmeRioCommonDialog(activity).apply {
            titleView.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_title)
            contentView.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_content)
            confirmButton.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_confirm)
            cancelButton.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_cancel)
            confirmButton.setTextColor(Color.WHITE)
            cancelButton.setTextColor(Color.parseColor("#3665F3"))
            confirmButton.setBackgroundResource(R.drawable.ic_webrtc_rect_e0103a_radius_25dp_ixmerio)
            cancelButton.setBackgroundResource(R.drawable.ic_webrtc_stroke_3665f3_radius_25dp_shoplive)
            // Only this path changes the stream's state; it leaves the stream lock as it is.
            confirmButton.setOnClickListener {
                activity.viewModel.readyFailed()
                dismiss()
            }
            // Resets the lock without touching the view model, so the stream carries on as before.
            cancelButton.setOnClickListener {
                activity.streamLock.set(false)
                dismiss()
            }
        }.apply {
            setCancelable(false)
        }
    }
}
