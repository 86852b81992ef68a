/*
 * Throttles the preview's unmuted callback with throttleFirst over a 300 ms window on the
 * lifecycle scope, and each invoke feeds Unit into the throttled function.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

class IxmeRioShortformUnmuteAction(private val lifecycleScope: LifecycleCoroutineScope, private val preview: IxmeRioShortformPreview) : () -> Unit {
    private val throttledUnmute = throttleFirst(300L, lifecycleScope, preview.videoUnmutedCallback)

    override fun invoke() {
        throttledUnmute.invoke(Unit)
    }
}
