/*
 * Resumes the waiting coroutine with the FFprobe session's output, trimmed of surrounding
 * whitespace, whatever the session's return code.
 */
package cloud.ixmerio.sdk.editor.edit

import com.arthenica.ffmpegkit.FFprobeSession
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback

import kotlin.Result
import kotlin.coroutines.Continuation

internal class CodecNameSessionCallback(val continuation: Continuation<String>) :
    FFprobeSessionCompleteCallback {

    override fun apply(session: FFprobeSession) {
        continuation.resumeWith(
            Result.Companion.success(
                session.output.trim()
            )
        )
    }

}
