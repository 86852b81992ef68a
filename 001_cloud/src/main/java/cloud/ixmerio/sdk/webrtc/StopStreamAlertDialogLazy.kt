/*
 * Builds the non-cancelable stop confirmation shown by the stream button while streaming, with
 * fixed texts, white and blue text colors and rounded backgrounds. Confirm dismisses and calls
 * finishActivity, which ends the stream and campaign and closes. Cancel only releases streamLock
 * and dismisses.
 */
package cloud.ixmerio.sdk.webrtc

import android.graphics.Color
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog

internal class StopStreamAlertDialogLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<IxmeRioCommonDialog> {
    override fun invoke(): IxmeRioCommonDialog = IxmeRioCommonDialog(activity).apply {
        titleView.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_title)
        contentView.text = activity.getString(R.string.ixmerio_dirdct_webrtc_stream_alert_content)
        confirmButton.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_confirm)
        cancelButton.text = activity.getString(R.string.ixmerio_webrtc_stream_alert_cancel)
        confirmButton.setTextColor(Color.WHITE)
        cancelButton.setTextColor(Color.parseColor("#3665F3"))
        confirmButton.setBackgroundResource(R.drawable.ic_webrtc_rect_e0103a_radius_25dp_ixmerio)
        cancelButton.setBackgroundResource(R.drawable.ic_webrtc_stroke_3665f3_radius_25dp_shoplive)
        confirmButton.setOnClickListener {
            this.dismiss()
            activity.finishActivity()
        }
        cancelButton.setOnClickListener {
            // Without this reset the stream button would ignore every later click, because its
            // handler returns while the lock is set.
            activity.streamLock.set(false)
            this.dismiss()
        }
        setCancelable(false)
    }
}
