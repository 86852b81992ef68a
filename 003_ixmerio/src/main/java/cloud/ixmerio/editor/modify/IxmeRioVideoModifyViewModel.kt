/*
 * Declares a view model with no members that passes its lifecycle to its base class.
 */
package cloud.ixmerio.editor.modify

import androidx.lifecycle.Lifecycle

import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel

internal class IxmeRioVideoModifyViewModel(lifecycle: Lifecycle) : IxmeRioBaseViewModel(lifecycle) {
}
