/*
 * Pairs a command string and its payload map with the Activity and the optional web view it
 * concerns.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformOnEventData(
    val activity : Activity,
    val webView : IxmeRioShortformWebView?,
    val command : String,
    val payload : Map<String,Any?>,
)
