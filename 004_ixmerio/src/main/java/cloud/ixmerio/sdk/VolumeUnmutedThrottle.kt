/*
 * Wraps the preview's unmute callback in throttleFirst with 300L on the lifecycle scope and
 * invokes it with Unit.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope
import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeUnmutedThrottle(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val ixmeRioPreview: IxmeRioPreview,
) : () -> Unit {
    /**
     * The lambda looks up videoUnmutedCallback on each call instead of capturing it at
     * construction.
     */
    private val throttledUnmuted = throttleFirst(300L, lifecycleScope) { value: Unit ->
        ixmeRioPreview.videoUnmutedCallback(value)
    }

    override fun invoke() {
        throttledUnmuted.invoke(Unit)
    }
}
