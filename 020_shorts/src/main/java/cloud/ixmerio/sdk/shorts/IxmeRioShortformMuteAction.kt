/*
 * Runs the preview's muted callback through throttleFirst with a 300 ms window on the lifecycle
 * scope, and each invoke passes Unit into that throttled function.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

class IxmeRioShortformMuteAction(private val lifecycleScope: LifecycleCoroutineScope, private val preview: IxmeRioShortformPreview) : () -> Unit {
    private val throttledMute: (Unit) -> Unit = throttleFirst(300L, lifecycleScope) { preview.videoMutedCallback(it) }

    override fun invoke() {
        throttledMute.invoke(Unit)
    }
}
