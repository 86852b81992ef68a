package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeUnmutedHandler(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val preview: IxmeRioPlayerPreview,
) : () -> Unit {
    override fun invoke() {
        // The callback goes through throttleFirst with a 300 ms
        // window.
        throttleFirst(300L, lifecycleScope, preview.videoUnmutedCallback).invoke(Unit)
    }
}
