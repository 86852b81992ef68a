/*
 * Carries the required campaign key plus optional playback options. keepWindowStateOnPlayExecuted
 * starts true, while referrer and resizeMode start null until set.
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
    @JvmField
    var keepWindowStateOnPlayExecuted: Boolean = true

    @JvmField
    var referrer: String? = null

    @JvmField
    var resizeMode: IxmeRioResizeMode? = null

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
