/*
 * Scroll-to-top callback; the no-argument overload always scrolls without smooth animation.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
interface IxmeRioShortformScrollableListener {
    fun scrollToTop(isSmooth: Boolean)

    fun scrollToTop() {
        scrollToTop(false)
    }
}
