/*
 * Releases the held preview when invoked, and does nothing when it is null.
 */
package cloud.ixmerio.sdk

internal class IxmeRioPreviewRelease(private val preview: IxmeRioPreview?): () -> Unit {
    override fun invoke() {
        preview?.release()
    }
}
