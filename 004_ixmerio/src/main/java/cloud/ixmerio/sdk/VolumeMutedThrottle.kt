/*
 * Wraps the preview's videoMutedCallback in throttleFirst with 300L on the lifecycle scope and
 * invokes it with Unit.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope
import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeMutedThrottle(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val ixmeRioPreview: IxmeRioPreview,
) : () -> Unit {
    /**
     * The callback is read once, at construction; later reassignment on the preview is not seen.
     */
    private val throttledMuted = throttleFirst(300L, lifecycleScope, ixmeRioPreview.videoMutedCallback)

    override fun invoke() {
        throttledMuted.invoke(Unit)
    }
}
