package cloud.ixmerio.sdk.common.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The first call runs. Later calls are dropped, not queued, until the call finishes and skipMs
 * passes.
 */
fun <T> throttleFirst(
    skipMs: Long = 300L,
    coroutineScope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    var throttleJob: Job? = null // 쓰로틀링을 위한 Job 추적
    return { param: T ->
        if (throttleJob == null || throttleJob?.isCompleted == true) {
            throttleJob = coroutineScope.launch {
                destinationFunction(param) // 쓰로틀된 함수 호출
                delay(skipMs) // 주어진 시간(skipMs) 동안 호출 방지
            }
        }
    }
}

/**
 * Each call cancels the pending one, so only the last call within waitMs runs.
 */
fun <T> debounce(
    waitMs: Long = 300L,
    coroutineScope: CoroutineScope,
    destinationFunction: (T) -> Unit
): (T) -> Unit {
    var debounceJob: Job? = null // 디바운싱을 위한 Job 추적
    return { param: T ->
        debounceJob?.cancel() // 이전 코루틴 취소
        debounceJob = coroutineScope.launch {
            delay(waitMs) // waitMs 동안 대기
            destinationFunction(param) // 지연 후 함수 호출
        }
    }
}
