/*
 * Pauses the preview if one is given; null does nothing.
 */
package cloud.ixmerio.sdk

/**
 * 프리뷰 pause 처리
 */
internal class PauseAction(private val preview: IxmeRioPreview?) {
    operator fun invoke() {
        preview?.pause()
    }
}
