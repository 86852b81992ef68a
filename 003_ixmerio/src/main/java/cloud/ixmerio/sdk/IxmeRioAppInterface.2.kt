/*
 * Wraps a callback so that only the first call in each skip window runs, and later calls are
 * dropped until the launched job ends.
 */
package cloud.ixmerio.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun <T> throttleFirst(
    skipMs: Long = 300L,
    scope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    // Shared by every call of the returned lambda; null means nothing has run yet.
    var throttleJob: Job? = null
    return { param: T ->
        // Ignore calls while the previous call's skip window is still running
        if (throttleJob?.isCompleted != false) {
            throttleJob = scope.launch {
                destinationFunction(param)
                delay(skipMs)
            }
        }
    }
}
