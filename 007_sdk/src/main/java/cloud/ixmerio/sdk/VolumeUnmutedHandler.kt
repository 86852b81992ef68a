/*
 * Forwards unmute events to the preview's videoUnmutedCallback through a throttled wrapper.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.LifecycleCoroutineScope

import cloud.ixmerio.sdk.common.extension.throttleFirst

internal class VolumeUnmutedHandler(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val preview: IxmeRioPlayerPreview,
) : () -> Unit {
    /**
     * Created once per handler, so all invokes share one window; videoUnmutedCallback is read only
     * at this point.
     */
    private val throttledUnmutedCallback =
        throttleFirst(300L, lifecycleScope, preview.videoUnmutedCallback)

    override fun invoke() {
        // The callback goes through throttleFirst with a 300 ms
        // window.
        throttledUnmutedCallback.invoke(Unit)
    }
}
