package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This function retrieves the absolute path of a media file given its content URI,
 * by reading its data column.
 *
 * @param context the context of the calling activity or service
 * @return the absolute path of the media file as a string, or null if the file cannot be found or if an error occurs
 */
fun Uri?.toAbsolutePath(context: Context): String? {
    if (this == null) {
        return null
    }
    val projection = arrayOf(MediaStore.Images.Media.DATA)
    // A null cursor, which happens when the provider cannot be reached, yields null instead of
    // throwing.
    val cursor: Cursor = context.contentResolver.query(this, projection, null, null, null) ?: return null
    var result: String? = null
    // use closes the cursor even when reading throws.
    cursor.use { cursor ->
        if (cursor.moveToFirst()) {
            try {
                val colIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                // getColumnIndex returns -1 when the provider has no DATA column. The result then
                // stays null.
                if (colIndex >= 0)
                    result = cursor.getString(colIndex)
            } catch (_: Exception) {
            }
        }
    }
    return result
}

/**
 * This function retrieves a video frame at a specified time from a given [Uri].
 *
 * @param context     The [Context] used to call [MediaMetadataRetriever.setDataSource].
 * @param millisecond The time in milliseconds to retrieve the video frame.
 * @param resolution  The resolution of the retrieved video frame.
 * @return [Bitmap] The [Bitmap] representing the retrieved video frame, or null if it cannot be retrieved.
 */
@WorkerThread
fun Uri?.getFrame(context: Context, millisecond: Long, resolution: Int = 720): Bitmap? {
    if (this == null) {
        return null
    }
    val mediaMetadataRetriever = MediaMetadataRetriever()
    return try {
        mediaMetadataRetriever.setDataSource(context, this)
        extractFrameOriginal(mediaMetadataRetriever, millisecond, resolution)
    } catch (ex: Exception) {
        null
    } finally {
        // MediaMetadataRetriever has close() only from API 29. Below that, release() frees it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaMetadataRetriever.close()
        } else {
            mediaMetadataRetriever.release()
        }
    }
}

/**
 * This function retrieves a video frame at a specified time from a given filePath.
 *
 * @param millisecond The time in milliseconds to retrieve the video frame.
 * @param resolution  The resolution of the retrieved video frame.
 * @return [Bitmap] The [Bitmap] representing the retrieved video frame, or null if it cannot be retrieved.
 */
@WorkerThread
fun String?.getFrame(millisecond: Long, resolution: Int = 720): Bitmap? {
    if (this == null) {
        return null
    }
    val mediaMetadataRetriever = MediaMetadataRetriever()
    return try {
        mediaMetadataRetriever.setDataSource(this)
        extractFrameOriginal(mediaMetadataRetriever, millisecond, resolution)
    } catch (ex: Exception) {
        null
    } finally {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaMetadataRetriever.close()
        } else {
            mediaMetadataRetriever.release()
        }
    }
}

private fun extractFrameOriginal(mediaMetadataRetriever: MediaMetadataRetriever, millisecond: Long, resolution: Int = 720): Bitmap? {
    // getScaledFrameAtTime exists only from API 27. Older devices get the full-size frame, and
    // resolution is ignored.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        val videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toDoubleOrNull() ?: 0.0
        val videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toDoubleOrNull() ?: 0.0
        if (videoWidth > videoHeight) {
            // Keeps the aspect ratio and scales the shorter side to resolution. A 1920x1080 video
            // at 720 gives 1280x720. The time is converted to microseconds, so 1500 ms becomes
            // 1500000.
            mediaMetadataRetriever.getScaledFrameAtTime(millisecond * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, (videoWidth / videoHeight * resolution).toInt(), resolution)
        } else {
            // Portrait or square input. A 1080x1920 video at 720 gives 720x1280.
            mediaMetadataRetriever.getScaledFrameAtTime(millisecond * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, resolution, (videoHeight / videoWidth * resolution).toInt())
        }
    } else {
        mediaMetadataRetriever.getFrameAtTime(millisecond * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }
}

/**
 * Returns video duration with milliseconds given context
 */
suspend fun Uri?.getDuration(context: Context): Long {
    if (this == null) {
        return 0L
    }
    // The retriever does blocking I/O, so it runs on the IO dispatcher. Callers may then invoke
    // this from the main thread.
    return withContext(Dispatchers.IO) {
        val mmr = MediaMetadataRetriever()
        var duration = 0L
        try {
            mmr.setDataSource(context, this@getDuration)
            val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            mmr.release()
            // Missing or non-numeric metadata gives 0, the same value as a failure.
            duration = dur?.toLongOrNull() ?: 0L
        } catch (ex: Exception) {
            duration = 0L
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mmr.close()
            }
        }

        return@withContext duration
    }
}

/**
 * Returns video dimension
 */
suspend fun Uri?.getSize(context: Context): IxmeRioSize {
    if (this == null) {
        return IxmeRioSize(0,0)
    }
    return withContext(Dispatchers.IO){
        val mmr = MediaMetadataRetriever()
        val resultSize = try {
            mmr.setDataSource(context, this@getSize)
            val videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            mmr.release()
            // Each missing dimension becomes 0 on its own, so a result can have a width but no
            // height.
            val width = videoWidth?.toIntOrNull() ?: 0
            val height = videoHeight?.toIntOrNull() ?: 0

            IxmeRioSize(width, height)
        } catch (ex: Exception) {
            IxmeRioSize(0, 0)
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mmr.close()
            }
        }

        return@withContext resultSize
    }
}

/**
 * Decide if the given uri is a video file
 */
suspend fun Uri?.isVideoFile(context: Context): Boolean {
    if (this == null) {
        return false
    }
    return withContext(Dispatchers.IO) {
        val mmr = MediaMetadataRetriever()
        var isVideo = false
        try {
            mmr.setDataSource(context, this@isVideoFile)
            val mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)

            mmr.release()
            // A missing MIME type counts as not a video.
            isVideo = mime?.startsWith("video/") ?: false
        } catch (ex: Exception) {
            isVideo = false
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mmr.close()
            }
        }

        return@withContext isVideo
    }
}

fun Uri?.getBitmap(context: Context) : Bitmap? {
    val bitmap = try {
        val resolver = context.contentResolver
        // A null receiver throws inside the try, so the function returns null.
        val inputStream = resolver?.openInputStream(this!!)
        val options = BitmapFactory.Options().apply {
            // ARGB_8888 uses 4 bytes per pixel. A 1000x1000 image takes about 4 MB.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // decodeStream returns null for data it cannot decode.
        inputStream?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: Exception) {
        null
    }
    return bitmap
}
