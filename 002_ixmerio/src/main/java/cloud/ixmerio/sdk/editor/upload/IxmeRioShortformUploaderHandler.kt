package cloud.ixmerio.sdk.editor.upload

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Callbacks of the UGC upload page ([IxmeRioShortformUploader]), with empty bodies: the page asks
 * to edit a video, change a cover or play a preview (the host opens the editor, cover picker or
 * preview dialog), reports its events, errors, a finished upload and a cancel.
 */
@Keep
open class IxmeRioShortformUploaderHandler {
    open fun onOpenVideoEditor(uploaderActivity: ComponentActivity, messenger: IxmeRioShortformUploaderMessenger) {}
    open fun onOpenCoverPicker(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) {}
    open fun onPlayPreview(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) {}
    open fun onEvent(context: Context, command: String, payload: Map<String, Any?> = emptyMap()) {}
    open fun onError(context: Context, error: IxmeRioCommonError) {}
    open fun onSuccess(uploaderActivity: ComponentActivity) {}
    open fun onCancel() {}
}
