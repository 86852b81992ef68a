/*
 * Looks up the zoom effect layout with id directStreamActionParent in the streamer activity's
 * layout on every call.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.view.IxmeRioZoomEffectLayout

internal class DirectStreamActionParentProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<IxmeRioZoomEffectLayout> {
    override fun invoke(): IxmeRioZoomEffectLayout = activity.findViewById(R.id.directStreamActionParent)
}
