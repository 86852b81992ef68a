/*
 * Builds a new common dialog for the streamer activity on every invocation and marks it as not
 * cancellable, so repeated calls give separate dialogs.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog

internal class ReadyAlertDialogProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioCommonDialog {
    override fun invoke(): IxmeRioCommonDialog {
        return IxmeRioCommonDialog(activity).apply {
            setCancelable(false)
        }
    }
}
