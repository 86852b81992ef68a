/*
 * Supplies product and banner click listeners through overridable getters, each returning null
 * unless a subclass overrides it.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
open class IxmeRioShortformDetailHandler {
    open fun getOnClickProductListener() : IxmeRioShortformProductListener? = null

    open fun getOnClickBannerListener() : IxmeRioShortformUrlListener? = null
}
