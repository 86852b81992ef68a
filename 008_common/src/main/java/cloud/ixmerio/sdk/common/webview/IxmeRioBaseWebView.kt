/*
 * A WebView subclass that, on construction, appends an SDK token to the default user agent,
 * enables JavaScript, DOM storage and multiple windows, pins text zoom and installs its own
 * client; it makes its background transparent on attach.
 */
package cloud.ixmerio.sdk.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
open class IxmeRioBaseWebView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attributeSet, defStyleAttr) {

    init {
        // The platform default is read first, so the token is appended rather than replacing it.
        val userAgent = "${settings.userAgentString} ixmerio/1.4.8"
        settings.apply {
            userAgentString = userAgent
            javaScriptEnabled = true
            defaultTextEncodingName = "UTF-8"
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            // Fixes text zoom at 100 percent.
            textZoom = 100
        }

        webViewClient = IxmeRioWebViewClient(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach, so the background is transparent each time the view joins a
        // window.
        setBackgroundColor(Color.TRANSPARENT)
    }
}
