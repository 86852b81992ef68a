/*
 * A WebView subclass that applies fixed settings when built, installs IxmeRioWebViewClient, and
 * ties its teardown to the hosting context's lifecycle when that context is a LifecycleOwner. On
 * ON_DESTROY the observer removes itself, loads about:blank and calls destroy, which sets
 * isDestroyed. evaluateJavascript hands the real call to a main-thread coroutine in the owner's
 * lifecycleScope, so the script runs only when the context is a LifecycleOwner.
 */
package cloud.ixmerio.sdk.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("SetJavaScriptEnabled")
open class IxmeRioBaseWebView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    WebView(context, attributeSet, defStyleAttr) {


    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * True once destroy() has run; a destroyed WebView must not be used again.
     */
    var isDestroyed: Boolean = false
        private set

    init {
        // Keeps the default user agent and adds the token at its end.
        settings.userAgentString = settings.userAgentString + " ixmerio/1.7.1.1"
        settings.javaScriptEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(true)
        settings.textZoom = 100
        this.webViewClient = IxmeRioWebViewClient()//WebView가 웹페이지를 로딩하는 것을 도운다.

        // On destroy of the owning lifecycle, detach and release this WebView once
        val observer = LifecycleEventObserver { _, event ->
            val observer = lifecycleObserver
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Clearing the field before destroy makes teardown run only once, so a repeated
                // ON_DESTROY does nothing.
                if (observer != null) {
                    lifecycleObserver = null
                    (context as? LifecycleOwner)?.lifecycle?.removeObserver(observer)
                    loadUrl("about:blank")
                    destroy()
                }
            }

        }
        (context as? LifecycleOwner)?.lifecycle?.addObserver(observer)
        // The callback reads this field to remove itself; without a LifecycleOwner the observer is
        // never registered.
        lifecycleObserver = observer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Alpha 0 gives a fully transparent background, set again on each attach.
        setBackgroundColor(0x00000000)
    }


    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        try {
            (context as? LifecycleOwner)?.lifecycleScope?.launch(Dispatchers.Main) {
                // super is needed here, because calling evaluateJavascript would re-enter this
                // override and launch again without end.
                super.evaluateJavascript(script, resultCallback)
            }
        } catch (_: Exception) {
        }
    }

    override fun destroy() {
        // The flag is set before super.destroy, so it stays true even if the platform call throws
        // and the exception is swallowed.
        isDestroyed = true
        try {
            super.destroy()
        } catch (_: Exception) {
        }
    }
}
