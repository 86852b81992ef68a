/*
 * Helpers that turn media references into bitmaps and save or load them. Uri.thumbnail and the two
 * Context lookups fetch thumbnails from the media provider, and they return null on any failure.
 * saveToJpeg writes a bitmap to a new file, and makeBitmap decodes one from a file path. The file
 * helpers log write or decode errors, but errors from opening a stream reach the caller.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal fun Uri.thumbnail(context: Context, width: Int, height: Int, cancellationSignal: CancellationSignal): Bitmap? {
    // loadThumbnail exists only from Android 10 (Q), so below Q the result is always null. On Q
    // and above, any failure, including cancellation through the signal, is printed and also gives
    // null.
    val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
            context.contentResolver.loadThumbnail(this, Size(width, height), cancellationSignal)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    } else null
    return thumbnail
}


internal fun Context.imageThumbnail(id: Long) : Bitmap? {
    return try {
        MediaStore.Images.Thumbnails.getThumbnail(this.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
    } catch (e: Exception) {
        null
    }
}

internal fun Context.videoThumbnail(id: Long) : Bitmap? {
    return try {
        MediaStore.Video.Thumbnails.getThumbnail(this.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
    } catch (e: Exception) {
        null
    }
}

internal fun Bitmap.saveToJpeg(parent : File) : File {

    // The name comes from the current time in milliseconds under parent. The file is returned even
    // when compression fails and is logged.
    val file = File(parent, "thumbnail_${System.currentTimeMillis()}.jpg")
    file.createNewFile()
    var out = FileOutputStream(file)
    try {
        this.compress(Bitmap.CompressFormat.JPEG, 100, out)
    } catch (e: FileNotFoundException) {
        debugIxmeRioLog(e.localizedMessage)
    } catch (e: IOException) {
        debugIxmeRioLog(e.localizedMessage)
    } finally {
        out.close()
    }

    return file
}

internal fun String.makeBitmap() : Bitmap? {
    // The string is used as a file path. It is opened outside the try, so a missing file throws to
    // the caller, while a decode failure returns null.
    val fin = FileInputStream(File(this))

    try {
        val options = BitmapFactory.Options()

        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        return BitmapFactory.decodeStream(fin, null, options)

    } catch(ex: Exception) {

        debugIxmeRioLog(ex.localizedMessage)

        return null

    } finally {

        fin.close()

    }
}
