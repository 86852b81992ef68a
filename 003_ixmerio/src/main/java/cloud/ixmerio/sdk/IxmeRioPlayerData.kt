/*
 * Holds the campaign key for launching the player, plus a referrer and a window-state flag that
 * are exposed as JVM fields with setters.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerData(
    @JvmField val campaignKey: String,
) {
    @JvmField
    var referrer: String? = null
    @JvmField
    var keepWindowStateOnPlayExecuted: Boolean = false

    fun setKeepWindowStateOnPlayExecuted(isKeep: Boolean) {
        keepWindowStateOnPlayExecuted = isKeep
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }
}
