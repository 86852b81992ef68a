/*
 * Extension helpers that read media behind a content Uri or file path: a MediaStore file path, a
 * scaled video frame, the duration, the video dimensions, whether the MIME type is video, and a
 * decoded image bitmap. Each retriever-based helper makes its own MediaMetadataRetriever on
 * Dispatchers.IO, sets the data source, and extracts one metadata item. Any exception is
 * swallowed, and the helper returns a fallback instead: null, 0, a zero size or false. Both
 * getFrame overloads hand the opened retriever to extractFrameOriginal, which does the scaling. No
 * state is kept between calls.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@RequiresApi(Build.VERSION_CODES.Q)
internal fun Uri?.toAbsolutePath(context: Context): String? {
    // Only the DATA column is requested, so the cursor carries just the stored file path.
    val projection = arrayOf(MediaStore.Video.Media.DATA)
    this?:return null
    val cursor = context.contentResolver.query(this, projection, null, null, null)
    return cursor?.use {

        // The result of moveToFirst is ignored, so for an empty cursor getString throws and the
        // catch below yields null.
        it.moveToFirst()  // Move to the first row in the cursor
        try {
            val columnIndex = it.getColumnIndex(MediaStore.Video.Media.DATA)  // Get the column index for the file path
            if (columnIndex >= 0) it.getString(columnIndex) else null  // Get the file path or null if the column is not found
        }catch (e:Exception) {
            null
        }
    }
}

internal suspend fun Uri?.getFrame(context: Context, millis: Long, resolution: Int = 720): Bitmap? =
    this?.let{
        withContext(Dispatchers.IO) {
            MediaMetadataRetriever().apply {
                try {
                    setDataSource(context, this@getFrame)

                    // Returning from withContext still runs the finally block, so the retriever is
                    // closed before the bitmap reaches the caller.
                    return@withContext extractFrameOriginal(this, millis, resolution)
                } catch (e: Exception) {
                }finally {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        close()
                    else
                        release()
                }
            }
            // Reached only when setDataSource or frame extraction threw and the exception was
            // swallowed.
            null
        }
    }

internal suspend fun String?.getFrame(millis: Long, resolution: Int = 720): Bitmap? =
    this?.let{
        withContext(Dispatchers.IO) {
            MediaMetadataRetriever().apply {
                try {
                    // This overload passes a plain path string to setDataSource rather than going
                    // through a Context's content resolver.
                    setDataSource(this@getFrame)
                    return@withContext extractFrameOriginal(this, millis, resolution)
                } catch (e: Exception) {
                } finally {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        close()
                    else
                        release()
                }
            }
            null
        }
    }
@RequiresApi(Build.VERSION_CODES.Q)
private fun extractFrameOriginal(metadataRetriever: MediaMetadataRetriever, millis: Long, resolution: Int = 720): Bitmap? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        // A missing or non-numeric width or height becomes 0.0.
        val originalWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toDoubleOrNull()?:0.0
        val originalHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toDoubleOrNull()?:0.0
        // The shorter side is fixed to resolution and the longer side keeps the aspect ratio. For
        // 1920x1080 at 720, the request is 1280x720; for 1080x1920 it is 720x1280.
        if(originalWidth > originalHeight)
            // The millis * 1000 converts milliseconds to the microseconds the retriever expects.
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, not the exact timestamp.
            metadataRetriever.getScaledFrameAtTime(millis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, (originalWidth/originalHeight*resolution).toInt(), resolution)
        else
            metadataRetriever.getScaledFrameAtTime(millis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, resolution, (originalHeight/originalWidth*resolution).toInt())

    } else {
        // On older releases the frame comes back at its native size, unscaled.
        metadataRetriever.getFrameAtTime(millis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }
}

internal suspend fun Uri?.getDuration(context: Context): Long {
    this ?: return 0L
    return withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, this@getDuration)
            // The retriever reports duration as a string of milliseconds.
            val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val durationLong = durationString?.toLongOrNull()
            retriever.release()
            // This returns 0 when the metadata is absent or not a number.
            return@withContext durationLong ?: 0L
        } catch (e: Exception) {
            return@withContext 0L
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                retriever.close()
            }
        }
    }
}

internal suspend fun Uri?.getSize(context: Context): IxmeRioSize {
    // A null Uri yields a zero size without creating a retriever.
    this ?: return IxmeRioSize(0,0)
    return withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, this@getSize)
            val widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val width = widthString?.toIntOrNull()
            val height = heightString?.toIntOrNull()
            retriever.release()
            // Width and height each fall back to 0 independently, so one can be valid while the
            // other is 0.
            return@withContext IxmeRioSize(width ?: 0, height ?: 0)
        } catch (e: Exception) {
            return@withContext IxmeRioSize(0, 0)
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                retriever.close()
            }
        }
    }
}

internal suspend fun Uri?.isVideoFile(context: Context): Boolean {
    this ?: return false
    return withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, this@isVideoFile)
            val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            retriever.release()
            // This is true only for MIME types starting with "video/"; audio, image or a missing
            // type give false.
            return@withContext mimeType?.startsWith("video/") ?: false
        } catch (e: Exception) {
            return@withContext false
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                retriever.close()
            }
        }
    }
}

internal fun Uri?.getBitmap(context: Context): Bitmap? {
    return try {
       // For a null receiver, the return inside the elvis exits getBitmap with null before any
       // stream is opened.
       val stream = context.contentResolver.openInputStream(this ?: return null)
        stream.use { BitmapFactory.Options().run {
            // ARGB_8888 asks the decoder for four bytes per pixel with full alpha.
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // decodeStream gives null for undecodable data; open or read failures surface as null
            // through the catch.
            BitmapFactory.decodeStream(stream, null, this)
        } }
    } catch (e: Exception) {
            null
        }
    }
