/*
 * Holds one named sound: its alias and the URL it is fetched from.
 */
package cloud.ixmerio.sdk.utils

import androidx.annotation.Keep

@Keep
data class IxmeRioSound(val alias:String, val url: String)
