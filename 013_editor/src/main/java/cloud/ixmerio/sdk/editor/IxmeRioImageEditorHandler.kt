package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Callbacks of [IxmeRioImageEditor]: the video made from the image, or the error that stopped it.
 */
@Keep
open class IxmeRioImageEditorHandler {
    open fun onSuccess(result: IxmeRioEditorResultData) {}
    open fun onError(error: IxmeRioCommonError) {}
}
