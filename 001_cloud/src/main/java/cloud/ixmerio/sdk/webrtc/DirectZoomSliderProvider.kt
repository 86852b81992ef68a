/*
 * Finds the vertical zoom seek bar in the streamer activity's layout on every invocation.
 */
package cloud.ixmerio.sdk.webrtc

internal class DirectZoomSliderProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<IxmeRioWebRTCVerticalSeekBar> {
    override fun invoke(): IxmeRioWebRTCVerticalSeekBar = activity.findViewById(R.id.directZoomSlider)
}
