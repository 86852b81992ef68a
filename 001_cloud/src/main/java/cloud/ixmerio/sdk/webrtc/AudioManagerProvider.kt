/*
 * Fetches the system audio service from the streamer activity on each call, returning null if the
 * service is not an AudioManager.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.media.AudioManager

internal class AudioManagerProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
) : NullableProvider<AudioManager> {
    override fun invoke(): AudioManager? = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
}
