package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.IxmeRioBasePreview

/**
 * 전체화면 전환 상태를 초기화하고 프리뷰를 dismiss 한다
 */
internal class DismissAction(private val preview: IxmeRioPreview?) {
    operator fun invoke() {
        // Cleared even when preview is null, so later clicks are not blocked.
        IxmeRioBasePreview.transitioningToFullscreen = false
        preview?.let {
            with(IxmeRioPreview) { it.dismiss() }
        }
    }
}
