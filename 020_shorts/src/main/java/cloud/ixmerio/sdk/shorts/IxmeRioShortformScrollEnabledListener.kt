/*
 * One callback through which scrolling is switched on or off.
 */
package cloud.ixmerio.sdk.shorts

interface IxmeRioShortformScrollEnabledListener {
    fun setScrollEnabled(isEnabled: Boolean)
}
