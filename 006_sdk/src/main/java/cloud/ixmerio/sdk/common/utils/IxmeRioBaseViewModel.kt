package cloud.ixmerio.sdk.common.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the SDK's view models. [viewModelScope] lives as long as the given lifecycle: its
 * coroutines run on the main thread and are cancelled when the lifecycle is destroyed.
 */
open class IxmeRioBaseViewModel(lifecycle: Lifecycle) {
    val viewModelScope: CoroutineScope = lifecycle.coroutineScope
}
