package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

class IxmeRioShortformMuteAction(private val lifecycleScope: LifecycleCoroutineScope, private val preview: IxmeRioShortformPreview) : () -> Unit {
    override fun invoke() {
        // Forwards to the preview's muted callback through throttleFirst with a 300 ms window.
        throttleFirst(300L, lifecycleScope, preview.videoMutedCallback).invoke(Unit)
    }
}
