/*
 * Passes an FFmpeg session's completion to a suspended caller. Success resumes it with
 * ReturnCode.SUCCESS. Cancellation or any other outcome resumes it with a
 * IxmeRioEncodingException, so the caller sees a failed encode as a thrown exception.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioEncodingException

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.ReturnCode

import kotlin.Result
import kotlin.coroutines.Continuation

internal class EncodingTaskSessionCallback(val continuation: Continuation<Int>) :
    FFmpegSessionCompleteCallback {

    override fun apply(session: FFmpegSession) {
        if (ReturnCode.isSuccess(session.returnCode)) {
            continuation.resumeWith(Result.success(ReturnCode.SUCCESS))
        } else if (ReturnCode.isCancel(session.returnCode)) {
            continuation.resumeWith(
                Result.Companion.failure(
                    IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding.")
                )
            )
        } else {
            // Every other return code is reported with the fixed code -1, and FFmpeg's own value
            // is dropped.
            continuation.resumeWith(
                Result.Companion.failure(
                    IxmeRioEncodingException(-1, "Fail encoding.")
                )
            )
        }
    }

}
