package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope
import cloud.ixmerio.sdk.common.extension.throttleFirst

/**
 * Calls the view's unmute callback through a throttled wrapper.
 */
internal class VolumeUpCallback(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val view: IxmeRioShortformDetailTypeView
) : Function0<Unit> {
    /**
     * A new throttled wrapper is built on every invoke, and it is called at once with Unit; 300L
     * is the throttle window.
     */
    override fun invoke() {
        throttleFirst(300L, lifecycleScope, view.videoUnmutedCallback)(Unit)
    }
}
