/*
 * Starts preview playback if one is given; null does nothing.
 */
package cloud.ixmerio.sdk

/**
 * 프리뷰 재생
 */
internal class PlayAction(
    private val preview: IxmeRioPreview?
) {
    operator fun invoke() {
        preview?.play()
    }
}
