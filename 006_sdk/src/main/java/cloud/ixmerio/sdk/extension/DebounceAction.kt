/*
 * Debounces calls. Each invocation cancels the job held in the shared Ref and launches a new one
 * that waits the delay and then runs the action with the latest argument. Instances that share one
 * Ref also share one pending job.
 */
package cloud.ixmerio.sdk.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class DebounceAction<T>(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val delay: Long,
    private val action: (T?) -> Unit
) : (T?) -> Unit {
    override fun invoke(params: T?) {
        jobRef.element?.cancel()
        jobRef.element = scope.launch {
            kotlinx.coroutines.delay(delay)
            action(params)
        }
    }
}
