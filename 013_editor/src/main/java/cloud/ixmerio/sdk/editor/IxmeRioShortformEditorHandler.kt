package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Callback contract surfaced by [IxmeRioShortformEditor] events.
 */
@Keep
open class IxmeRioShortformEditorHandler {
    /**
     * Invoked when the editor flow completes successfully.
     */
    open fun onSuccess(activity: ComponentActivity, resultData: IxmeRioEditorResultData) {

    }

    /**
     * Raised for events emitted during the editor flow.
     */
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = mapOf()) {

    }

    /**
     * Raised when the editor flow terminates with an error.
     */
    open fun onError(context: Context, error: IxmeRioCommonError) {

    }

    /**
     * Invoked when the user cancels the flow without producing a result.
     */
    open fun onCancel() {

    }
}
