/*
 * Wraps another RequestBody, passing on its content type and length. As the wrapped body writes
 * through a counting sink, the running byte total is reported to a listener.
 */
package cloud.ixmerio.sdk.network

import androidx.annotation.Keep
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import okio.Sink

@Keep
class IxmeRioNetworkMultipartRequestBody(
    private val requestBody: RequestBody,
    private val listener: Listener
) : RequestBody() {

    @Keep
    interface Listener {
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(sink)
        val bufferedSink = countingSink.buffer()
        requestBody.writeTo(bufferedSink)
        // Flushing pushes the last buffered bytes through CountingSink, so the final chunk is both
        // sent and reported.
        bufferedSink.flush()
    }

    inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {

        /**
         * A new CountingSink is created on each writeTo, so a repeated write starts counting from
         * zero.
         */
        private var bytesWritten = 0L

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)

            bytesWritten += byteCount

            // Reports the running total after each chunk. For example, a 10000-byte body written
            // as 8192 and 1808 bytes reports (8192, 10000) and then (10000, 10000); the length is
            // -1 if the wrapped body does not know it.
            listener.onRequestProgress(
                bytesWritten,
                contentLength()
            )
        }
    }
}
