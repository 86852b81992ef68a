/*
 * Reads a video's metadata once, when built: its length in milliseconds. A uri that cannot be read
 * throws, as MediaMetadataRetriever does.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

internal class IxmeRioExtractVideoInfoUtil(context: Context, uri: Uri?) {
    val videoLength: Long

    init {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            videoLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        } finally {
            retriever.release()
        }
    }
}
