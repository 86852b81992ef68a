/*
 * Public player input built from a required campaign key, plus mutable optional settings: resize
 * mode, referrer, and a window-state flag that defaults to true.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import kotlin.jvm.JvmField

@Keep
data class IxmeRioPlayerData(
    @JvmField
    val campaignKey: String
) {
   /**
    * Fields declared in the body are not part of equals, hashCode or copy, so two instances with
    * the same campaignKey compare equal whatever these settings hold.
    */
   @JvmField
   var resizeMode: IxmeRioResizeMode? = null

    @JvmField
    var keepWindowStateOnPlayExecuted: Boolean = true

    @JvmField
    var referrer: String? = null

    // Explicit setters, since @JvmField fields get no generated accessors
    fun setKeepWindowStateOnPlayExecuted(isKeep: Boolean) {
        keepWindowStateOnPlayExecuted = isKeep
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    fun setResizeMode(resizeMode: IxmeRioResizeMode?) {
        this.resizeMode = resizeMode
    }
}
