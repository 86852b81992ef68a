package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import cloud.ixmerio.sdk.common.extension.getBitmap
import cloud.ixmerio.sdk.common.extension.toAbsolutePath

/**
 * Decodes the picked image and rotates it by its EXIF orientation.
 * Falls back to loading the uri directly when it has no file path or decoding fails.
 */
internal fun IxmeRioCoverPickerActivity.decodeCoverBitmap(uri: Uri): Bitmap? {
    return try {
        // Without a file path EXIF cannot be read, so the image loads unrotated.
        val filePath = uri.toAbsolutePath(this) ?: return uri.getBitmap(this)
        val exif = ExifInterface(filePath)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        val degree = exifOrientationToDegrees(orientation)
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val pictureBitmap = BitmapFactory.decodeFile(filePath, options)
        rotateBitmap(pictureBitmap, degree)
    } catch (_: Exception) {
        // Any failure above, decoding included, lands here and loads the image without EXIF
        // rotation.
        uri.getBitmap(this)
    }
}
