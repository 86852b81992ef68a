package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

class IxmeRioShortformUnmuteAction(private val lifecycleScope: LifecycleCoroutineScope, private val preview: IxmeRioShortformPreview) : () -> Unit {
    override fun invoke() {
        // Forwards to the preview's unmuted callback through throttleFirst with a 300 ms window.
        throttleFirst(300L, lifecycleScope, preview.videoUnmutedCallback).invoke(Unit)
    }
}
