/*
 * Returns a throttled function. The first call runs the destination at once in the scope, and
 * later calls are dropped until that job, which also waits the interval afterwards, completes.
 */
package cloud.ixmerio.sdk.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun <T> throttleFirst(
    interval: Long = 300L, coroutineScope: CoroutineScope, destinationFunction: (T) -> Unit
): ((T) -> Unit) {
    var job: Job? = null
    return { param: T ->
        if (job?.isCompleted != false) {
            job = coroutineScope.launch {
                destinationFunction(param)
                delay(interval)
            }
        }
    }
}
