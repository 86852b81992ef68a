/*
 * Looks up the audio level meter view in the streamer activity's layout on every call, with no
 * caching.
 */
package cloud.ixmerio.sdk.webrtc

internal class AudioLevelMeterProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
) : NonNullProvider<IxmeRioWebRTCAudioLevelMeter> {
    override fun invoke(): IxmeRioWebRTCAudioLevelMeter {
        return activity.findViewById(R.id.directAudioLevelMeter)
    }
}
