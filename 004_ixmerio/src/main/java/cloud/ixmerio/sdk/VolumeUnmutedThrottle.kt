package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope
import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeUnmutedThrottle(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val ixmeRioPreview: IxmeRioPreview,
) : () -> Unit {
    override fun invoke() {
        // Passes Unit to videoUnmutedCallback through throttleFirst with a 300 ms window.
        throttleFirst(300L, lifecycleScope, ixmeRioPreview.videoUnmutedCallback).invoke(Unit)
    }
}
