/*
 * Builds one non-cancelable dialog that the activity reuses for the drop-and-ready and retry
 * alerts, setting titles and buttons at each show.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog

internal class ReadyAlertDialogLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<IxmeRioCommonDialog> {
    override fun invoke(): IxmeRioCommonDialog {
        return IxmeRioCommonDialog(activity).apply {
            setCancelable(false)
        }
    }
}
