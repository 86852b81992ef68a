package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope

/**
 * What the hardware volume keys do to a preview whose volume key handling is on: turning the
 * media volume up unmutes it, turning it down mutes it.
 */
internal object IxmeRioPreviewVolumeHandler {
    fun onUp(lifecycleScope: LifecycleCoroutineScope, preview: IxmeRioPreview) {
        VolumeUnmutedThrottle(lifecycleScope, preview).invoke()
    }

    fun onDown(lifecycleScope: LifecycleCoroutineScope, preview: IxmeRioPreview) {
        VolumeMutedThrottle(lifecycleScope, preview).invoke()
    }
}
