/*
 * Returns the vertical zoom seek bar found by id in the activity's content view.
 */
package cloud.ixmerio.sdk.webrtc

internal class ZoomSliderProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCVerticalSeekBar {
    override fun invoke(): IxmeRioWebRTCVerticalSeekBar {
        return activity.findViewById(R.id.zoomSlider)
    }
}
