/*
 * Declares a private callback taking Unit whose invoke does nothing.
 */
package cloud.ixmerio.sdk

private object IxmeRioPreviewDestroyCallback2 : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
    }
}
