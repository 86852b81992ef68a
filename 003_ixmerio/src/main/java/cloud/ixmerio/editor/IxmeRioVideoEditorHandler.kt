/*
 * Gives no-op default callbacks that callers override to receive editor errors or completion.
 */
package cloud.ixmerio.editor

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioVideoEditorHandler {
    open fun onError(error: IxmeRioCommonError){}
    open fun onComplete(){}
}
