/*
 * Calls play on the preview; a null preview is ignored.
 */
package cloud.ixmerio.sdk

internal class ShowPopupPlayAction(private val preview: IxmeRioPlayerPreview?) : () -> Unit {
    override fun invoke() {
        preview?.play()
    }
}
