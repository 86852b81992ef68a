/*
 * Forwards mute events to the preview's videoMutedCallback through a throttled wrapper.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeMutedHandler(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val preview: IxmeRioPlayerPreview,
) : () -> Unit {
    /**
     * Built once, so all invokes share one window; the callback is read only at construction.
     */
    private val throttledMutedCallback = throttleFirst(300L, lifecycleScope, preview.videoMutedCallback)

    override fun invoke() {
        // The callback goes through throttleFirst with a 300 ms
        // window.
        throttledMutedCallback.invoke(Unit)
    }
}
