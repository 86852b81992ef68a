/*
 * Callback base for the upload flow with empty default bodies, so subclasses override only what
 * they need. The uploader calls onCancel whenever the upload screen returns a non-OK result.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioVideoUploaderHandler {
    open fun onSuccess(videoUploaderActivity: ComponentActivity) {}
    /**
     * Payload defaults to an empty map, so callers may pass only a command.
     */
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = emptyMap()) {}
    open fun onError(context: Context, error: IxmeRioCommonError){}
    open fun onCancel() {}
}
