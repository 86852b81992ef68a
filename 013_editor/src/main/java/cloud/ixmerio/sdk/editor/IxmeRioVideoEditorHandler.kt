package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Callbacks of [IxmeRioVideoEditor], with empty bodies so a subclass overrides only what it needs.
 * onSuccess gets the screen's activity, still open, with the result.
 */
@Keep
open class IxmeRioVideoEditorHandler {
    open fun onSuccess(activity: ComponentActivity, result: IxmeRioEditorResultData) {}
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = emptyMap()) {}
    open fun onError(context: Context, error: IxmeRioCommonError) {}
    open fun onCancel() {}
}
