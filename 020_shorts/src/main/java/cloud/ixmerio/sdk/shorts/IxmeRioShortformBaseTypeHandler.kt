package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioShortformBaseTypeHandler {
    // No-op by default; subclasses override to handle errors.
    open fun onError(context: Context, error: IxmeRioCommonError) {
    }

    /**
     * Not open, so subclasses cannot override these empty loading hooks.
     */
    internal fun showLoading(context: Context) {
    }

    internal fun hideLoading() {
    }
}
