/*
 * Wraps an OkHttp request body so that writing it reports upload progress. writeTo puts a counting
 * sink under a buffer, and each chunk the buffer passes down adds to a running total. That total
 * goes to the listener along with the wrapped body's content length.
 */
package cloud.ixmerio.sdk.network

import androidx.annotation.Keep
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

@Keep
class IxmeRioMultipartRequestBody(private val requestBody: RequestBody, private val listener: Listener) :
    RequestBody() {
    inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten: Long = 0

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener.onRequestProgress(bytesWritten, contentLength())
        }
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // A new sink is made on each call, so the running total starts again at zero every time
        // the body is written.
        val countingSink = CountingSink(sink)
        val bufferedSink = countingSink.buffer()
        requestBody.writeTo(bufferedSink)
        // Without this flush, bytes still held in the buffer would never reach the counting sink
        // or produce the final progress report.
        bufferedSink.flush()
    }

    @Keep
    interface Listener {
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }
}
