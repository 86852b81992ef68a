/*
 * Bridges an FFprobe completion callback to a suspended coroutine, resuming it with the session's
 * full output text with surrounding whitespace trimmed.
 */
package cloud.ixmerio.sdk.editor.edit

import com.arthenica.ffmpegkit.FFprobeSession
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CodecNameCallback(
    private val continuation: Continuation<String>
): FFprobeSessionCompleteCallback {

    override fun apply(session: FFprobeSession) {
        continuation.resume(session.output.trim())
    }

}
