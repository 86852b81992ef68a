/*
 * Lets implementers scroll to the top; the no-argument form never animates.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal interface IxmeRioShortformScrollableListener {
    fun scrollToTop(animate: Boolean)
    fun scrollToTop() {
        return this.scrollToTop(animate = false)
    }

}
