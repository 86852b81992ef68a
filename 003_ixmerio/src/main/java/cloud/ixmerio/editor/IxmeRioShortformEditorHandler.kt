/*
 * Callback base whose empty defaults let subclasses override only needed events.
 */
package cloud.ixmerio.editor

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioShortformEditorHandler {
    open fun onError(error: IxmeRioCommonError){}
    open fun onComplete(){}
}
