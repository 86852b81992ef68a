/*
 * Turns an FFmpeg session's completion into a coroutine result. Success resumes with the success
 * return code, while cancellation and every other outcome resume with an IxmeRioEncodingException.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioEncodingException
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.ReturnCode
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class EncodingSessionCallback(
    private val continuation: Continuation<Int>
): FFmpegSessionCompleteCallback {

    override fun apply(session: FFmpegSession) {
        if (ReturnCode.isSuccess(session.returnCode)) {
            continuation.resume(ReturnCode.SUCCESS)
        } else if(ReturnCode.isCancel(session.returnCode)){
            continuation.resumeWithException(IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding."))
        } else {
            continuation.resumeWithException(IxmeRioEncodingException(-1, "Fail encoding."))
        }
    }
}
