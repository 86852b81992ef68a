/*
 * Turns content-change notifications into volume-up or volume-down callbacks by comparing the
 * music stream level with the last level seen. onChange runs on a main-looper handler, and an
 * unchanged level fires neither callback.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper

class IxmeRioVolumeObserver(
    context: Context,
    private val volumeUpCallback: () -> Unit,
    private val volumeDownCallback: () -> Unit
) : ContentObserver(Handler(Looper.getMainLooper())) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * This is -1 when no AudioManager is available; onChange then returns before any comparison.
     */
    private var currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: -1

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        val newVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: return

        if (newVolume > currentVolume) {
            volumeUpCallback()
        } else if (newVolume < currentVolume) {
            volumeDownCallback()
        }

        currentVolume = newVolume
    }
}
