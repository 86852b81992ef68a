package cloud.ixmerio.sdk.shorts

import android.webkit.WebView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData

/**
 * On the plain LiveData path, null values are skipped before they reach observer.
 */
internal fun <T: Any> LiveData<T>.observeForBridge(owner: LifecycleOwner, observer: Observer<in T>) {
    if (this is IxmeRioStaticLiveData) {
        this.observeForStatic(owner, observer)
    } else {
        observe(owner) {
            it?.let { arg ->
                observer.onChanged(arg)
            }
        }
    }
}

/**
 * payload goes in as a raw JavaScript expression such as JSON, while message is placed inside
 * single quotes. The call does nothing when the page has no manager.
 */
internal fun WebView.sendMessage(message: String, payload: String) {
    this.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('$message', $payload)") { }
}
