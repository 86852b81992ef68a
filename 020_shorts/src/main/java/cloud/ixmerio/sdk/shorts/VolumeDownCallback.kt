package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleCoroutineScope
import cloud.ixmerio.sdk.common.extension.throttleFirst

/**
 * Calls the view's mute callback through a throttled wrapper.
 */
internal class VolumeDownCallback(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val view: IxmeRioShortformDetailTypeView
) : Function0<Unit> {
    private val throttledMute = throttleFirst(300L, lifecycleScope, view.videoMutedCallback)

    /**
     * The throttled wrapper is built once and called with Unit; 300L is the throttle window.
     */
    override fun invoke() {
        throttledMute(Unit)
    }
}
