package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resume each continuation at most once; resuming an already-resumed CancellableContinuation
 * throws IllegalStateException.
 */
public final class ContinuationResumer {
    // Resumes the suspended call with a failed Result carrying the error.
    public static void resumeWithError(IxmeRioCommonError error, CancellableContinuation continuation) {
        ((Continuation) continuation).resumeWith(ResultKt.createFailure(error));
    }
}
