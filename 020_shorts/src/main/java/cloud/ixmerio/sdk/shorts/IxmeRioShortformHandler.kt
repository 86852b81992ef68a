package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Host callbacks for the shortform views and the full-screen feed. Every method does nothing
 * until a subclass overrides it; the product and banner listeners come from
 * IxmeRioShortformDetailHandler.
 */
@Keep
open class IxmeRioShortformHandler : IxmeRioShortformDetailHandler() {

    open fun onError(context: Context, error: IxmeRioCommonError) {
    }

    open fun onShare(context: Context, data: IxmeRioShortformShareData) {
    }

    open fun onShare(context: Context, url: String) {
    }

    /**
     * A page or player event: messenger is the web view or preview that raised it, if any.
     */
    open fun onEvent(context: Context, messenger: IxmeRioShortformMessageListener?, command: String, payload: Map<String, Any?>) {
    }

    open fun onShortsAttached(data: IxmeRioShortformData) {
    }

    open fun onShortsDetached(data: IxmeRioShortformData) {
    }

    open fun onCreate() {
    }

    open fun onDestroy() {
    }

    // loading hooks the old full-type view calls (003 IxmeRioShortformBaseTypeHandler)
    open fun showLoading(context: Context) {}
    open fun hideLoading() {}
}
