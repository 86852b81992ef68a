/*
 * Mute key action. Each invoke wraps preview.videoMutedCallback in a 300 ms throttleFirst on the
 * given lifecycle scope and calls it with Unit.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope
import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeMutedKeyAction(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val preview: IxmeRioShortformPreview
) : () -> Unit {
    override fun invoke() {
        throttleFirst(300L, lifecycleScope, preview.videoMutedCallback)(Unit)
    }
}
