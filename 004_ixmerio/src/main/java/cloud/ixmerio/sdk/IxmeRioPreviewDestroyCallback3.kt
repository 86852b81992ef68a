/*
 * Declares a private callback taking Unit whose invoke does nothing.
 */
package cloud.ixmerio.sdk

private object IxmeRioPreviewDestroyCallback3 : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
    }
}
