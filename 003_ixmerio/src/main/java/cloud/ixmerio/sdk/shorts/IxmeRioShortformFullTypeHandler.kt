/*
 * Default callbacks for the full type: sharing opens a share dialog for the destination, and
 * events are ignored unless a subclass overrides them.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.extension.showShareDialog
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
open class IxmeRioShortformFullTypeHandler: IxmeRioShortformBaseTypeHandler() {

    open fun onShare(activity: Activity, data: IxmeRioShortformData?, destination: String?) {
        // A null destination returns without showing anything, and data is unused here.
        destination ?: return
        activity.showShareDialog(destination)
    }
    open fun onEvent(command: String, destination: String?) {
    }
}
