/*
 * Copies every FFmpegKit log message to Android's error log under tag IxmeRioEncoding.
 */
package cloud.ixmerio.sdk.editor.edit

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback

internal object EncodingLogCallback : LogCallback {
    override fun apply(log: Log) {
        android.util.Log.e("IxmeRioEncoding", log.message)
    }

}
