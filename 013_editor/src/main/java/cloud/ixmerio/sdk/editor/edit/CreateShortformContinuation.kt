/*
 * Holds the paused state of createShortform: the spill fields keep its locals, and label records
 * where it stopped. Each resume stores the outcome in result and calls createShortform again with
 * this object as its continuation.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("UNCHECKED_CAST")
internal class CreateShortformContinuation(
    private val model: IxmeRioVideoEditorViewModel,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var firstSpill: Any? = null
    var secondSpill: Any? = null
    var thirdSpill: Any? = null

    var intSpill0: Int = 0
    var intSpill1: Int = 0

    var longSpill: Long = 0L

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        result = p0
        // The sign bit is set on every resume, and the lower bits are kept.
        label = label or Int.MIN_VALUE
        return model.createShortform(
            null,
            null,
            0,
            0,
            0L,
            this
        )
    }
}
