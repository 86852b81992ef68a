package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Receives [IxmeRio.mute] and [IxmeRio.unmute]; the running player registers one.
 */
@Keep
interface OnAudioMuteListener {
    fun onMute()
    fun onUnmute()
}
