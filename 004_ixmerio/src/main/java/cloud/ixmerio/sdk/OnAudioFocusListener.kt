package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Set with [IxmeRio.setSoundFocusHandling]. While one is set, the player leaves pausing and
 * resuming on audio focus changes to it.
 */
@Keep
interface OnAudioFocusListener {
    fun onGain()
    fun onLoss()
}
