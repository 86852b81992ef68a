/*
 * Single-method callback through which scrolling is switched on or off.
 */
package cloud.ixmerio.sdk

fun interface IxmeRioPlayerOnScrollEnabledListener {
    fun setEnabled(isEnabled: Boolean)
}
